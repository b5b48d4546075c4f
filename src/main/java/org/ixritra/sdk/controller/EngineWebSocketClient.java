/*
 * Keeps a WebSocket to the engine alive and reconnects it after failures. onOpen clears the error
 * count, sends "ping:hello" and starts a ping timer that fires every 15 s. Every incoming message
 * refreshes lastSeenAlive. The timer reconnects when nothing has arrived for 75 s. onClose and
 * onError stop the timer and schedule a reconnect whose delay grows with each failure, unless
 * shutdown() has run. JSON messages that are not ping or pong become EngineEvents published
 * through IxriTra.
 */
package org.ixritra.sdk.controller;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.api.event.EngineEvent;
import org.ixritra.sdk.notification.NotificationData;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class EngineWebSocketClient extends WebSocketClient {
    private final static String TAG = "AS/EWSC";
    private static final int PING_INTERVAL = 15000;
    private static final int BASE_RECONNECT_INTERVAL = 5000;
    /**
     * 75000 ms, which is five ping intervals with no incoming message.
     */
    private static final int SEEN_ALIVE_TIMEOUT = 5 * 15000;
    private static final Gson gson = new Gson();

    /**
     * Zero means nothing has been seen yet, and the ping task then treats the connection age as 0.
     */
    private long lastSeenAlive = 0;
    private Disposable pingDisposable;
    private long pingSeq = 0;
    /**
     * Set by onOpen and cleared on close or error. The reconnect task does nothing while it is
     * true.
     */
    private boolean connected = false;
    /**
     * Only ever set to true, by shutdown(). After that, connect() and retryConnection() refuse to
     * act.
     */
    private boolean closed = false;
    private int errors = 0;

    /**
     * Posted to the main thread by retryConnection(), then moves the blocking reconnect() onto a
     * background thread. It skips the reconnect if a connection opened during the delay.
     */
    private final Runnable safeReconnectTask = () -> {
        ThreadManager.getInstance().runBackground(() -> {
            try {
                if(!connected)
                    reconnect();
            }
            catch(Throwable e) {
                Logger.e(TAG, "reconnect failed: " + e.getMessage(), e);
            }
        });
    };

    public EngineWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void connect() {
        if(closed) {
            Logger.e(TAG, "Skip connecting because closed");
            return;
        }
        super.connect();
    }

    public void shutdown() {
        // Set before close(), so the onClose that the close triggers sees closed and schedules no
        // retry.
        closed = true;
        close();
        stopPing();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Logger.vv(TAG, "onOpen");
        connected = true;
        errors = 0;
        setSeenAlive();
        ping("hello");
        startPing();
    }

    private void startPing() {
        Logger.vv(TAG, "startPing");
        if(pingDisposable != null)
            pingDisposable.dispose();
        pingDisposable = Observable.interval(PING_INTERVAL, TimeUnit.MILLISECONDS)
                .subscribe(i -> {
                    long connAge = 0;
                    if(lastSeenAlive > 0) {
                        connAge = System.currentTimeMillis() - lastSeenAlive;
                    }
                    // Example: a message last seen 80000 ms ago gives an age of at least 75000, so
                    // the timer stops and the client reconnects instead of pinging.
                    if(connAge >= SEEN_ALIVE_TIMEOUT) {
                        Logger.v(TAG, "ping-task: connection timeout: age=" + connAge);
                        stopPing();
                        reconnect();
                        return;
                    }
                    // pingSeq is never reset, so the sequence keeps counting across reconnects.
                    ping(String.valueOf(pingSeq++));
                }, err -> {
                    Logger.e(TAG, "Error in ping task: " + err.getMessage());
                });
    }

    private void stopPing() {
        if(pingDisposable != null) {
            Logger.vv(TAG, "stopPing");
            pingDisposable.dispose();
            pingDisposable = null;
        }
    }

    private void ping(String payload) {
        send("ping:" + payload);
    }

    @Override
    public void onMessage(String payload) {
        Logger.vv(TAG, "onMessage: payload=" + payload);
        try {
            setSeenAlive();

            if(payload == null)
                return;

            // Server pings are echoed with the same suffix, for example "ping:7" is answered with
            // "pong:7".
            if (payload.startsWith("ping:")) {
                String suffix = payload.substring("ping:".length());
                send("pong:" + suffix);
            } else if (payload.startsWith("pong:")) {
                // do nothing
            } else {
                // Parsed first for the event name only, then again as the fuller notification
                // shape when that event needs it.
                Message message = gson.fromJson(payload, Message.class);
                if(message.event.equals("show-notification")) {
                    ShowNotificationMessage msg = gson.fromJson(payload, ShowNotificationMessage.class);
                    // Both names map to the same external-player-denied event. "_open_browser" and
                    // "_send_intent" are deliberately dropped.
                    switch (msg.params.name) {
                        case "ExternalPlayerDeniedNotificationActivity":
                        case "org.ixritra.app.notification.ExternalPlayerDeniedNotificationActivity":
                            IxriTra.publishEngineEvent(new EngineEvent("show-external-player-denied-notification", null, null));
                            break;
                        case "_open_browser":
                        case "_send_intent":
                            // ignored
                            break;
                        default:
                            Logger.w(TAG, "Unhandled notification: " + msg.params.name);
                            break;
                    }
                }
                else {
                    // Any other event is forwarded with only its name.
                    IxriTra.publishEngineEvent(new EngineEvent(message.event, null, null));
                }
            }
        }
        catch(Throwable e) {
            // Parse and handling errors are logged here rather than passed to the WebSocket
            // library.
            Logger.e(TAG, "onMessage:error: " + e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.vv(TAG, "onClose: closed=" + closed + " errors=" + errors);
        connected = false;
        stopPing();
        retryConnection();
    }

    private long getReconnectInterval() {
        // The delay grows by 5 s per failure and is capped at 5 min. Example: errors=3 gives 15000
        // ms, and errors=70 gives the cap of 300000 ms.
        return Math.min(errors * BASE_RECONNECT_INTERVAL, 5 * 60 * 1000);
    }

    @Override
    public void onError(Exception ex) {
        Logger.vv(TAG, "onError: closed=" + closed + " errors=" + errors + " error=" + ex.getMessage());
        connected = false;
        stopPing();
        retryConnection();
    }

    private void setSeenAlive() {
        lastSeenAlive = System.currentTimeMillis();
    }

    private void retryConnection() {
        if(!closed) {
            // Reset on open, so the delay reflects only failures since the last connection.
            errors++;

            final long timeout = getReconnectInterval();
            Logger.v(TAG, "retry connection in " + timeout + "ms");
            ThreadManager.getInstance().postOnMainThread(safeReconnectTask, timeout, true);
        }
    }

    // simple messages
    private static class Message {
        @SerializedName("event")
        String event;
    }

    private static class ShowNotificationMessage extends Message {
        @SerializedName("params")
        ShowNotificationParams params;
    }

    private static class ShowNotificationParams {
        @SerializedName("name")
        String name;
        @SerializedName("params")
        NotificationData params;
    }
}
