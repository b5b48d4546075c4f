/*
 * Runs the remote-engine connection flow end to end against an EngineStub served from a temporary
 * folder on the loopback address. The app is taken from server settings through server selection
 * to the connect step. There, enter() types the address and button 2 is clicked. Each following
 * step is awaited by its fragment type: troubleshooting for a closed port, then the token step,
 * then success. The stub is stopped in finally so that a failed wait does not leave it running.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.leanback.widget.GuidedAction;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.enginestub.EngineStub;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.state.RemoteEngineState;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.activation.RemoteEngineConnectFragment;
import org.ixritra.tvapp.activation.RemoteEngineErrorWelcomeFragment;
import org.ixritra.tvapp.activation.RemoteEngineSuccessFragment;
import org.ixritra.tvapp.activation.RemoteEngineTokenFragment;
import org.ixritra.tvapp.activation.SelectServerFragment;
import org.ixritra.tvapp.setup.settings.ServerSettingsFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class RemoteEngineTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; the stub engine keeps
     * its files under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Server settings, Choose server, New remote server: an address where nothing answers leads to
     * the troubleshooting steps; the address of an engine on this machine is probed, a wrong token
     * is refused, and with its token the engine becomes the remote engine
     * in use.
     */
    @Test
    public void newRemoteEngineIsConnectedWithItsToken() throws Exception {
        // 0 is passed here and the port in use is read back with getPort() wherever the address is
        // typed.
        EngineStub remoteEngine = new EngineStub(folder.newFolder("remote"), 0);
        remoteEngine.start();
        try {
            MainActivity activity = SetupStepsTest.start();
            SetupStepsTest.current(activity).moveToNextFragment(new ServerSettingsFragment());
            SetupStepsTest.click(activity, ServerSettingsFragment.class, 0, SelectServerFragment.class);
            BaseGuidedStepFragment connect = SetupStepsTest.click(activity, SelectServerFragment.class, 3, RemoteEngineConnectFragment.class);
            // an address where no engine answers leads to the troubleshooting steps
            int deadPort;
            // Binding port 0 lets the system pick a free port; try-with-resources closes the
            // socket at once, so nothing is listening on that port.
            try(java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
                deadPort = probe.getLocalPort();
            }
            enter(connect, "127.0.0.1:" + deadPort);
            connect.onGuidedActionClicked(connect.findButtonActionById(2));
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof RemoteEngineErrorWelcomeFragment);
            // Back from troubleshooting must return to the same connect fragment instance, which
            // the identity check waits for, so that the same step takes the second address.
            activity.onBackPressed();
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == connect);
            enter(connect, "127.0.0.1:" + remoteEngine.getPort());
            connect.onGuidedActionClicked(connect.findButtonActionById(2));
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof RemoteEngineTokenFragment);

            BaseGuidedStepFragment token = SetupStepsTest.current(activity);
            enter(token, "guess");
            token.onGuidedActionClicked(token.findButtonActionById(2));
            // A wrong token keeps the token step open and puts invalid_access_token into the
            // description of input action 1; String.valueOf keeps the wait from failing on a null
            // description.
            EngineStartTest.idleUntil(() -> activity.getString(R.string.invalid_access_token)
                    .contentEquals(String.valueOf(token.findActionById(1).getDescription())));
            // The stub's real token is entered into the same step, without going back first.
            enter(token, remoteEngine.getAccessToken());
            token.onGuidedActionClicked(token.findButtonActionById(2));
            EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) instanceof RemoteEngineSuccessFragment);
            assertTrue(IxriTra.useRemoteEngine());
            // RemoteEngineState is compared with equals, so the host, port and token must all
            // match what was entered.
            assertEquals(new RemoteEngineState("127.0.0.1", remoteEngine.getPort(), remoteEngine.getAccessToken()),
                    IxriTra.getSelectedEngineState().getRemoteState());
        }
        finally {
            remoteEngine.stop();
        }
    }

    /**
     * Puts the text into input action 1 as if typed and fires the edit-and-proceed callback, which
     * is how each step receives the address or token.
     */
    private static void enter(BaseGuidedStepFragment step, String text) {
        GuidedAction input = step.findActionById(1);
        input.setEditTitle(text);
        step.onGuidedActionEditedAndProceed(input);
    }
}
