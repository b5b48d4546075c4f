/*
 * Holds mutable app-wide state in public fields and serializes it to JSON with Gson. create fills
 * the environment fields from static IxriTra queries: locale, TV, browser and market-app presence,
 * and application id and version code. The caller supplies night mode and whether the engine is
 * installed. The remaining fields start at their defaults and are set directly by other code.
 * toJson turns the whole tree, nested state objects included, into one JSON object.
 */
package org.ixritra.sdk.state;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.acecast.AceCastServerState;
import org.ixritra.sdk.filereceiver.FileReceiverState;
import org.ixritra.sdk.model.VideoPlayerState;

public class MainState {
    public enum EngineState {
        IDLE,
        UNPACKING,
        STARTING,
        RUNNING,
        FAILED
    }

    private static final Gson gson = new Gson();

    public String locale;
    public boolean isTv;
    public boolean hasBrowser;
    public boolean hasMarketApp;

    public String applicationId;
    public int applicationVersionCode;

    public boolean isSetupVisible;
    public boolean hasActiveM3uPlaylist;

    /**
     * Starts in IDLE until other code sets it.
     */
    public EngineState engineState = EngineState.IDLE;

    public String engineHost;
    /**
     * Starts at -1, which lies outside the valid port range 0 to 65535.
     */
    public int enginePort = -1;
    public String engineAccessToken;
    public String engineApiAccessToken;
    public boolean isEngineInstalled;

    public RemoteEngineList remoteEngineList;
    public SelectedEngineState selectedEngineState;

    public AuthState auth;

    /**
     * Final and always true, since the only constructor sets both.
     */
    public final boolean historySupported;
    public final boolean favoritesSupported;

    public AceCastServerState aceCastServer;
    public AceCastDiscoveryState aceCastDiscoveryState;

    public FileReceiverState fileReceiver;

    public boolean showRemoteControl;
    public VideoPlayerState videoPlayerState;

    public boolean isNightMode;
    public boolean googleServiceAvailable;

    /**
     * The map references are final but their contents can change; Gson writes each map as a JSON
     * object keyed by its string keys.
     */
    public final Map<String, List<SubscriptionPrice>> subscriptionPrices = new HashMap<>();
    public final Map<String, List<ProductPrice>> productPrices = new HashMap<>();
    public boolean showRateDialog;

    public AppUpdateState appUpdate;
    public String appUpdateError;

    private MainState() {
        historySupported = true;
        favoritesSupported = true;
    }

    public static MainState create(boolean isNightMode, boolean isEngineInstalled) {
        MainState state = new MainState();
        state.locale = IxriTra.getCurrentLanguage();
        state.isTv = IxriTra.isAndroidTv();
        state.hasBrowser = IxriTra.hasBrowser();
        state.hasMarketApp = IxriTra.hasMarketApp();
        state.isNightMode = isNightMode;
        state.isEngineInstalled = isEngineInstalled;
        state.applicationId = IxriTra.getApplicationId();
        state.applicationVersionCode = IxriTra.getApplicationVersionCode();
        return state;
    }

    /**
     * Gson reflects over every non-static field, including nested objects; null fields are left
     * out with the default settings.
     */
    public String toJson() {
        return gson.toJson(this);
    }

}
