/*
 * Runs a WebSocket JSON-RPC receiver and routes its clients' messages. start creates the server on
 * port 0, and the server later reports the real port through onWebsocketServerStarted; stop shuts
 * it down and resets the port, so getState judges running from the port alone. Each WebSocket
 * client registers through addClient, which makes this object its listener, so its messages come
 * to onMessage and its shutdown to onDisconnected. Replies go back through answer, which sends
 * nothing for messages without an id.
 */
package org.ixritra.engine.acecast.server;

import android.content.Context;
import android.os.Bundle;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.acecast.interfaces.IxriTraRemoteClientListener;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.acecast.AceCastServerState;
import org.ixritra.sdk.acecast.JsonRpcMessage;
import org.ixritra.sdk.filereceiver.FileReceiverManager;
import org.ixritra.sdk.filereceiver.FileReceiverStateTransformer;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.sdk.utils.ThreadManager;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This device's Ace Cast receiver: a WebSocket server (on a port the system picks, learnt when it
 * listens) whose clients send JSON-RPC messages. It keeps the connected clients, tells its
 * listener of them, acts on their messages and answers each one that has an id:
 * - "play" (params.infohash): plays the content, opening the resolver, and answers with the
 *   player chosen there;
 * - "file_receiver_state" (params.transfers): the transfers of the files the client sends, which
 *   the file receiver publishes.
 */
public class IxriTraDiscoveryServer implements IxriTraRemoteClientListener {
    private static final String TAG = "AS/ACDS";

    private final Context mContext;
    private final IxriTraDiscoveryServerListener mListener;
    /**
     * Copy-on-write, so getClients can copy the list while clients are being added and removed.
     */
    private final List<IxriTraDiscoveryServerClient> mClients = new CopyOnWriteArrayList<>();
    private AceCastWebSocketServer mServer;
    /**
     * Stays -1 until the server reports its port, and goes back to -1 after stop; volatile because
     * the report and the readers may run on different threads.
     */
    private volatile int mPort = -1;

    public IxriTraDiscoveryServer(Context context, IxriTraDiscoveryServerListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public void start() {
        // Port 0 lets the system pick a free port; mPort stays -1 until onWebsocketServerStarted
        // reports the real one.
        mServer = new AceCastWebSocketServer(mContext, 0, this);
        mServer.setReuseAddr(true);
        mServer.start();
    }

    public void stop() throws InterruptedException {
        // Only a started server is stopped; afterwards mPort is back at -1, so getState reports
        // not running.
        if(mServer != null) {
            mServer.stop(1000);
            mServer = null;
            mPort = -1;
        }
    }

    public void onWebsocketServerStarted(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    public AceCastServerState getState() {
        AceCastServerState state = new AceCastServerState();
        // Running means a port has been reported, so this is false between start and the report,
        // and again after stop.
        state.running = mPort > 0;
        return state;
    }

    public List<IxriTraDiscoveryServerClient> getClients() {
        return new ArrayList<>(mClients);
    }

    void addClient(IxriTraDiscoveryServerClient client) {
        // The listener is set before the client joins the list, so the client's messages and its
        // disconnect come back to this server.
        client.setListener(this);
        mClients.add(client);
        mListener.onConnected(client);
    }

    @Override
    public void onDisconnected(IxriTraDiscoveryServerClient client) {
        // remove returns true only for a listed client, so the listener hears of each disconnect
        // once, even if a client shuts down twice.
        if(mClients.remove(client)) {
            mListener.onDisconnected(client);
        }
    }

    @Override
    public void onMessage(IxriTraDiscoveryServerClient client, JsonRpcMessage message) {
        String method = message.optString("method");
        JSONObject params = message.optJSONObject("params");
        Logger.v(TAG, "onMessage: client=" + client.getId() + " method=" + method);
        Object result = null;
        try {
            // A method matching neither case leaves result null and gets the JSON-RPC "method not
            // found" error (-32601) below.
            switch(method) {
                case "play":
                    // A missing params object or infohash throws here and is answered with
                    // "invalid params" (-32602).
                    String infohash = params.getString("infohash");
                    // -1 when the message has no id; answer then sends nothing, because it checks
                    // for the id itself.
                    int requestId = message.optInt("id", -1);
                    // The answer is the player that the user chooses in the resolver, null when it is closed.
                    IxriTra.appEvent().filter(e -> "resolver-player-selected".equals(e.getName()) && e.getParameters().getInt("requestId") == requestId)
                            .firstElement().subscribe(e -> {
                                String player = e.getParameters().getString("playerJson");
                                answer(client, message, player == null ? JSONObject.NULL : new JSONObject(player), 0, null);
                            });
                    // The same request id goes into the extras, matching the id that the
                    // subscription above filters on.
                    Bundle extras = new Bundle();
                    extras.putBoolean("from_acecast", true);
                    extras.putInt("notify_remote_device_playback_started", requestId);
                    // Playback starts on the main thread, and the subscription above is already in
                    // place by then.
                    ThreadManager.getInstance().runOnMainThread(() -> IxriTraEngineBaseApplication.startPlaybackByInfohash(infohash, extras));
                    // Returns without the shared reply below, because this request is answered
                    // only when the selection event arrives.
                    return;
                case "file_receiver_state":
                    // The params object is re-read as a JsonRpcMessage for the transformer, and
                    // the reply is true.
                    FileReceiverManager.getInstance().publishState(FileReceiverStateTransformer.fromJsonRpcMessage(new JsonRpcMessage(params.toString())));
                    result = true;
                    break;
            }
        }
        catch(JSONException | NullPointerException e) {
            Logger.v(TAG, "onMessage: bad params: " + e.getMessage());
            answer(client, message, null, -32602, "invalid params");
            return;
        }
        if(result != null) {
            answer(client, message, result, 0, null);
        }
        else {
            answer(client, message, null, -32601, "method not found");
        }
    }

    private static void answer(IxriTraDiscoveryServerClient client, JsonRpcMessage message, Object result, int errorCode, String error) {
        // In JSON-RPC, messages without an id are notifications, and they get no reply whatever
        // the outcome.
        if(!message.has("id")) {
            return;
        }
        try {
            // The reply echoes the request's id as it came, number or string.
            JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", message.get("id"));
            // A null error means success, so result is sent even when it is JSONObject.NULL, as
            // when the resolver closes.
            if(error == null) {
                answer.put("result", result);
            }
            else {
                answer.put("error", new JSONObject().put("code", errorCode).put("message", error));
            }
            client.send(answer.toString());
        }
        catch(JSONException e) {
            // A failure to build the reply is only logged, and the client receives nothing.
            Logger.e(TAG, "answer: " + e.getMessage());
        }
    }
}
