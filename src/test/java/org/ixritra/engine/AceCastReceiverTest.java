/*
 * Drives the engine app's AceCast receiver end to end. The discovery server is started through the
 * application's initialize with the boot setting on, and a WebSocket client sends JSON-RPC 2.0
 * messages; each reply is taken from a queue that the client's onMessage fills. A play request
 * goes through StartContentActivity and the resolver, which the test builds, closes and feeds
 * results to itself, in the order the system would. The test also asserts that no reply arrives
 * while the resolver is still open. Background steps are awaited by polling with waitFor or
 * EngineStartTest.idleUntil, and replies by polling the queue with a timeout.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.ixritra.engine.acecast.server.IxriTraDiscoveryServer;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.filereceiver.FileReceiverManager;
import org.ixritra.tvapp.main.SwitchPlayerTest;
import org.ixritra.sdk.filereceiver.FileReceiverState;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AceCastReceiverTest {
    /**
     * A 40-character hex hash, used both in the play requests and as the file name of the download
     * in the engine cache for the second play.
     */
    private static final String INFOHASH = "0123456789abcdef0123456789abcdef01234567";
    /**
     * ID is a placeholder that is replaced for each request, so each reply can be matched to its
     * request by id, here 2 and 4.
     */
    private static final String PLAY = "{\"jsonrpc\":\"2.0\",\"id\":ID,\"method\":\"play\",\"params\":{\"infohash\":\"" + INFOHASH + "\"}}";

    /** The content's start that the play request asks for, as the system starts it. */
    private static ActivityController<StartContentActivity> startContent() throws InterruptedException {
        // The main looper is idled inside the condition because the start is posted there. peek is
        // used first, so the intent is taken with get only once it exists; setup() then runs
        // create, start and resume.
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.ixritra.action.start_content", intent.getAction());
        return Robolectric.buildActivity(StartContentActivity.class, intent).setup();
    }

    /**
     * Unlike EngineStartTest.idleUntil, this does not advance the main looper, so it only waits
     * for work that does not need it, such as the server's threads.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theReceiverRunsWithItsSettingAndActsOnAClientsMessages() throws Exception {
        // off by default outside a TV: the app started without it
        assertNull(IxriTraEngineBaseApplication.getInstance().getAceCastServer());

        // with the setting on, the engine app starts it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("start_acecast_server_on_boot", true).commit();
        // sInstance is cleared so that initialize builds a new instance after the setting has been
        // committed, and the server is read from that instance.
        IxriTraEngineBaseApplication.sInstance = null;
        IxriTraEngineBaseApplication.initialize(RuntimeEnvironment.getApplication());
        IxriTraDiscoveryServer server = IxriTraEngineBaseApplication.getInstance().getAceCastServer();
        // The port becomes positive once the server is listening, so the client can connect to it.
        waitFor(() -> server.getPort() > 0);

        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // Messages arrive on the client's own thread. The LinkedBlockingQueue hands them to the
        // test thread, and poll with a timeout returns null when nothing arrived in time.
        WebSocketClient device = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort())) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { answers.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        // connectBlocking returns false if the connection is not open within 5 seconds.
        assertTrue(device.connectBlocking(5, TimeUnit.SECONDS));
        // The client is sent nothing until the server has registered the connection.
        waitFor(() -> server.getClients().size() == 1);

        // the files it sends reach the file receiver
        device.send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"file_receiver_state\",\"params\":{\"transfers\":"
                + "[{\"id\":\"t1\",\"filename\":\"film.mp4\",\"size\":3000000000,\"progress\":50}]}}");
        // The first reply must answer id 1, with result true.
        assertEquals(true, new JSONObject(answers.poll(5, TimeUnit.SECONDS)).get("result"));
        // getValue().get() reads the current state at once. The size 3000000000 is above
        // Integer.MAX_VALUE (2147483647), so it does not fit an int.
        FileReceiverState state = FileReceiverManager.getInstance().observeState().getValue().get();
        assertEquals("FileReceiverState{countTransfers=1}", state.toString());

        // a malformed message is ignored; a play request starts the content, whose handler asks the
        // resolver for a player; the request is answered with the player chosen there (none: the
        // resolver is closed, and nothing starts)
        device.send("not json");
        // The malformed message just before this one must produce no reply, so the next reply
        // expected is the one for id 2.
        device.send(PLAY.replace("ID", "2"));
        // The engine service is made bindable before StartContentActivity is built.
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        StartContentActivity start = startContent().get();
        // The start activity must have started the resolver for a result, with from_acecast set.
        Intent resolver = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals("org.ixritra.engine.ResolverActivity", resolver.getComponent().getClassName());
        assertTrue(resolver.getBooleanExtra("from_acecast", false));
        // Within 200 ms no reply may arrive: neither the malformed message nor the open play
        // request is answered yet.
        assertNull(answers.poll(200, TimeUnit.MILLISECONDS));
        ResolverActivity closed = Robolectric.buildActivity(ResolverActivity.class, resolver).setup().get();
        // Backing out of the resolver with no player chosen makes the reply for id 2 arrive, with
        // a null result.
        closed.onBackPressed();
        JSONObject answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS));
        assertEquals(2, answer.getInt("id"));
        assertTrue(answer.isNull("result"));
        // The resolver's result code, with no data, is handed back to the start activity, which
        // must then finish.
        shadowOf(start).receiveResult(resolver, shadowOf(closed).getResultCode(), null);
        assertTrue(start.isFinishing());

        // the engine has the film's download: with the registered app chosen, the answer is that
        // player, and the app plays the film from the engine
        ResolverActivityTest.installPlayer();
        // A 4096-byte zero-filled file at files/engine/cache/<hash> is the download that the
        // engine serves for this content; mkdirs creates the engine/cache folders first.
        File film = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine/cache/" + INFOHASH);
        film.getParentFile().mkdirs();
        Files.write(film.toPath(), new byte[4096]);
        // Clears the queued starts so that startContent picks the start of this request and not an
        // earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        device.send(PLAY.replace("ID", "4"));
        // Paused right after setup, so that the result below is delivered before resume, as
        // Android delivers a result before the activity resumes.
        ActivityController<StartContentActivity> starting = startContent().pause();
        resolver = shadowOf(starting.get()).getNextStartedActivityForResult().intent;
        // Clears the resolver's start so that the next started activity checked is the player.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(starting.get()).receiveResult(resolver, Activity.RESULT_OK, SwitchPlayerTest.chooseRegisteredPlayer(resolver));
        starting.resume();
        answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS));
        assertEquals(4, answer.getInt("id"));
        // The result id is the chosen player's component, written as package/class.
        assertEquals("com.example.player/com.example.player.Play", answer.getJSONObject("result").getString("id"));
        // idleUntil advances the main looper, because the player's start is posted there.
        EngineStartTest.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals("com.example.player.Play", played.getComponent().getClassName());
        // The film is played from the engine's local HTTP port, at /content/ followed by the hash.
        assertEquals("http://127.0.0.1:" + EngineApi.getInstance().getPort() + "/content/" + INFOHASH, played.getDataString());

        // an unknown method gets an error
        device.send("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"dance\"}");
        // -32601 is the JSON-RPC 2.0 error code for a method that is not found, here answering id
        // 3.
        assertEquals(-32601, new JSONObject(answers.poll(5, TimeUnit.SECONDS)).getJSONObject("error").getInt("code"));

        device.closeBlocking();
        // The server must drop the client from its list once the client has closed.
        waitFor(() -> server.getClients().isEmpty());

        // the engine app's main screen knows that it runs
        MainActivityPrivate main = Robolectric.buildActivity(MainActivityPrivate.class).setup().get();
        // The presenter's state must report the server as running, even after the client has left.
        assertTrue(main.getPresenter().getState().aceCastServer.running);
    }
}
