package org.ixritra.sdk;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's state for the content it plays, as its status JSON gives it. status is one of
 * "starting", "prebuf", "dl", "checking", "stopped", "error", or an engine_* state of the engine
 * itself (engine_starting, engine_unpacking, engine_stopped, engine_failed).
 */
public class EngineStatus {
    public String status;
    public String errorMessage;
    public int progress;
    public int peers;
    public int speedDown;
    public int speedUp;
    /**
     * 1 live, 0 not live, -1 not known yet.
     */
    public int isLive = -1;
    public String outputFormat;
    public int debugLevel;
    public boolean connected;
    public boolean networkMonitorStarted;
    public int networkMonitorStatus;
    public int streamStatus;
    public int currentStreamIndex = -1;
    public List<ContentStream> streams = new ArrayList<>();
    public LivePosition livePos;
    public SystemUsageInfo systemInfo;

    /**
     * Where a live stream stands: -1 in any field means not known.
     */
    public static class LivePosition {
        public int first = -1;
        public int last = -1;
        public int pos = -1;
        public int firstTimestamp = -1;
        public int lastTimestamp = -1;
        public boolean isLive;
    }

    /**
     * A status that holds only its name.
     */
    public static EngineStatus fromString(String status) {
        EngineStatus engineStatus = new EngineStatus();
        engineStatus.status = status;
        return engineStatus;
    }

    public static EngineStatus fromJson(String json) {
        return new Gson().fromJson(json, EngineStatus.class);
    }

    public static EngineStatus starting() {
        return fromString("starting");
    }

    public static EngineStatus stopped() {
        return fromString("stopped");
    }

    public static EngineStatus error(String message) {
        EngineStatus engineStatus = fromString("error");
        engineStatus.errorMessage = message;
        return engineStatus;
    }

    /**
     * The engine's error text as the user reads it.
     */
    public static String translateEngineError(String error) {
        if(error == null || error.isEmpty()) {
            return "Playback error";
        }
        return error;
    }
}
