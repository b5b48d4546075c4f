/*
 * Drives the search-sources editor and checks what it changes in the engine. Two search providers
 * are added through the engine API and the app's own list is refreshed. The editor is then reached
 * through search settings. There the first row is unticked and the second is opened for editing
 * with D-pad right. Every step is awaited with idleUntil, and results are read both from the
 * activity's provider list and from the engine.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.sdk.controller.api.response.SearchProvidersResponse;
import org.ixritra.tvapp.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchProvidersTest {
    /**
     * Search settings, the sources editor: unticking a source disables it in the engine, and D-pad
     * right on the other one edits that one; its new name is saved and listed.
     */
    @Test
    public void sourcesAreDisabledAndRenamedInTheEngine() throws Exception {
        MainActivity activity = SetupStepsTest.start();
        for(String name: new String[] {"One", "Two"}) {
            // Each add is awaited before the next, so One and Two are created in that order, which
            // the index-based checks below depend on.
            EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addSearchProvider(name, "http://127.0.0.1:1/" + name, null, cb));
        }
        // Back leaves the setup that start() opened; the activity's provider list is then
        // refreshed and awaited at two entries, because the adds went straight to the engine.
        activity.onBackPressed();
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == null);
        activity.updateSearchProviders();
        EngineStartTest.idleUntil(() -> activity.getSearchProviders().size() == 2);
        activity.showSearchSettings();
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof SearchSettingsFragment);
        // Action 2 of search settings opens the editor, which counts as ready once it lists three
        // actions: the two sources and one more.
        SetupStepsTest.current(activity).onGuidedActionClicked(SetupStepsTest.current(activity).findActionById(2));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof SearchProvidersFragment
                && SetupStepsTest.current(activity).getActions().size() == 3);

        BaseGuidedStepFragment sources = SetupStepsTest.current(activity);
        sources.getActions().get(0).setChecked(false);
        // The box is unticked before the click is sent; the wait then looks up the provider by the
        // row's id until its enabled field reads 0.
        sources.onGuidedActionClicked(sources.getActions().get(0));
        EngineStartTest.idleUntil(() -> !activity.getSearchProviders().isEmpty()
                && activity.getSearchProvider((int) sources.getActions().get(0).getId()).enabled == 0);

        sources.setSelectedActionPosition(1);
        // Selecting position 1 and then sending a D-pad right key-up opens the edit step for that
        // row.
        sources.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof EditSearchProviderFragment);
        BaseGuidedStepFragment edit = SetupStepsTest.current(activity);
        assertEquals("Two", edit.findActionById(3).getDescription().toString());
        // The name is held in the description of action 3; changing it there and clicking button 0
        // saves it.
        edit.findActionById(3).setDescription("Films");
        edit.onGuidedActionClicked(edit.findButtonActionById(0));
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == sources
                && "Films".contentEquals(sources.getActions().get(1).getTitle()));
        // The result is read from the engine as well as from the list, so the rename is known to
        // be stored; providers[1] is Two by creation order.
        SearchProvidersResponse saved = EngineApiTest.await(EngineApi.getInstance()::getSearchProviders);
        assertEquals("Films", saved.providers[1].name);
    }
}
