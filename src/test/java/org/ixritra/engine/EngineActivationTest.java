/*
 * Checks the TV main screen when no engine service is installed. With the leanback feature set and
 * the engine service removed, the activation container shows, the rate text is hidden and the
 * activation fragment offers four actions. The actions are clicked by index, so their order is
 * part of what is checked: index 3 opens a chooser, index 1 shows RemoteEngineConnectFragment, and
 * index 0, after going back, ends in EngineInstallErrorFragment. Fragment changes are checked
 * after idling the main looper, because fragment transactions commit there.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.GuidedAction;

import org.ixritra.sdk.utils.DeviceFeatures;
import org.ixritra.tvapp.activation.EngineActivationFragment;
import org.ixritra.tvapp.activation.EngineInstallErrorFragment;
import org.ixritra.tvapp.activation.RemoteEngineConnectFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give a 960x540 landscape television configuration, so the TV resources are
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class EngineActivationTest {
    @Test
    public void withoutAnEngineTheTvScreenOffersItsActivationSteps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        // Reset after the leanback feature is set, so that DeviceFeatures runs with the feature
        // present.
        DeviceFeatures.reset();
        // no engine on this device
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, "org.ixritra.enginestub.EngineService"));

        MainActivityPrivate activity = Robolectric.buildActivity(MainActivityPrivate.class, new Intent(app, MainActivityPrivate.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.engine_activation_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rate_text).getVisibility());
        // a TV launcher lists the engine app
        assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0)
                .stream().anyMatch(info -> info.activityInfo.name.equals(MainActivityPrivate.class.getName())));
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        EngineActivationFragment steps = (EngineActivationFragment) main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Four steps are required, because the clicks below address the steps by index.
        assertEquals(4, steps.getActions().size());

        // report a problem, then set up an engine on another device
        steps.onGuidedActionClicked(steps.getActions().get(3));
        // The report action starts a chooser, which is consumed here from the application's queue
        // of started activities.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        GuidedAction remote = steps.getActions().get(1);
        steps.onGuidedActionClicked(remote);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment next = main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // String.valueOf(next) is the assertion message, so a failure shows which fragment was
        // there instead.
        assertTrue(String.valueOf(next), next instanceof RemoteEngineConnectFragment);

        // installing: the presenter's update check failed with no engine, and the step says so
        main.getChildFragmentManager().popBackStackImmediate();
        // The steps fragment is looked up again after the pop rather than reusing the earlier
        // reference.
        steps = (EngineActivationFragment) main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        steps.onGuidedActionClicked(steps.getActions().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        next = main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Choosing install must end on the error fragment, because no engine is present to install
        // against.
        assertTrue(String.valueOf(next), next instanceof EngineInstallErrorFragment);
    }
}
