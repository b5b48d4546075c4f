/*
 * Builds the cache settings screen from six engine settings and a clear-cache button, and hides
 * the disk-only rows while both disk-cache switches are off. createActions fills allActions and
 * records the action id of each setting. updateState runs once the view is created and after every
 * click other than clear cache; it reads the VOD and live switches and, when the show/hide
 * decision changes, sets a new visible list built from allActions. Clear cache shows a "started"
 * description and calls the activity, and a "cache-cleared" app event clears that description.
 */
package org.ixritra.tvapp.setup.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.IxriTraSettings;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

public class CacheSettingsFragment extends BaseSettingsFragment {
    private final static String TAG = "AS/TV/CS";

    private final static int ACTION_CLEAR_CACHE = 1;
    /**
     * Set as the tag offset in the constructor, before createActions assigns setting ids.
     */
    private final static int DYNAMIC_ACTIONS_OFFSET = 1000;

    private long actionUseDiskCacheVod;
    private long actionUseDiskCacheLive;
    private long actionDiskCacheLocation;
    private long actionDropCacheOnStop;
    private long actionDiskCacheSize;
    private long actionRamCacheSize;

    /**
     * Starts as true to match the full list that onCreateActions shows. If both switches are off
     * at first, updateState therefore hides the three disk rows.
     */
    private boolean showDiskSettings = true;
    /**
     * Holds every action, including hidden ones, so updateState can put the same objects back when
     * disk caching is turned on.
     */
    private final List<GuidedAction> allActions = new ArrayList<>();

    public CacheSettingsFragment() {
        setTagsOffset(DYNAMIC_ACTIONS_OFFSET);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSubscription(IxriTra.appEvent().subscribe(
                event -> {
                    if("cache-cleared".equals(event.getName())) {
                        // An empty description removes the "started" text added when clear cache
                        // was clicked.
                        addActionDescription(ACTION_CLEAR_CACHE, "");
                        updateGuidance();
                    }
                },
                e -> {
                    Logger.e(TAG, "app-event:error: " + e.getMessage(), e);
                }
        ));
    }

    @Override
    protected List<Map<String, Object>> getSettings() {
        return new ArrayList<>();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getDefaultTitle(), null, null, null);
    }

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.settings_cache_title);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        createActions();
        actions.addAll(allActions);
    }

    private void createActions() {
        actionUseDiskCacheVod = addAction(allActions, IxriTraSettings.getUseDiskCacheVodSetting());
        actionUseDiskCacheLive = addAction(allActions, IxriTraSettings.getUseDiskCacheLiveSetting());
        actionDiskCacheLocation = addAction(allActions, IxriTraSettings.getDiskCacheLocationSetting(requireContext()));
        actionDropCacheOnStop = addAction(allActions, IxriTraSettings.getRemoveCacheOnStopSetting());
        actionDiskCacheSize = addAction(allActions, IxriTraSettings.getCacheSizeDiskSetting());
        actionRamCacheSize = addAction(allActions, IxriTraSettings.getCacheSizeRamSetting());

        addActionTitle(ACTION_CLEAR_CACHE, getString(R.string.menu_clearcache_title));
        allActions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_CLEAR_CACHE)
                .title(getResources().getString(R.string.menu_clearcache))
                .build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateState();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long actionId = action.getId();

        if(actionId == ACTION_CLEAR_CACHE) {
            addActionDescription(ACTION_CLEAR_CACHE, R.string.menu_clearcache_started);
            updateGuidance();
            activity.clearCache();
        }
        else {
            // The base class handles the setting change, then updateState checks again whether the
            // disk rows should be shown.
            super.onGuidedActionClicked(action);
            updateState();
        }
    }

    @Override
    public void onGoogleSignInAvailable(boolean available) {
        // do nothing
    }

    /**
     * These three rows only apply when a disk cache is in use.
     */
    private boolean showForDiskOnly(long actionId) {
        return actionId == actionDiskCacheLocation
                || actionId == actionDiskCacheSize
                || actionId == actionDropCacheOnStop;
    }

    private void updateState() {
        GuidedAction useDiskCacheVodAction = findActionById(actionUseDiskCacheVod);
        GuidedAction useDiskCacheLiveAction = findActionById(actionUseDiskCacheLive);
        // If either switch row is not in the current action list, nothing changes.
        if(useDiskCacheVodAction == null || useDiskCacheLiveAction == null) {
            return;
        }

        boolean newShowDisk = useDiskCacheVodAction.isChecked() || useDiskCacheLiveAction.isChecked();
        if(showDiskSettings != newShowDisk) {
            showDiskSettings = newShowDisk;

            List<GuidedAction> newActions = new ArrayList<>();
            for (GuidedAction action : allActions) {
                // Rows keep their order from allActions; only the disk-only rows are dropped.
                if(!newShowDisk && showForDiskOnly(action.getId())) {
                    continue;
                }
                newActions.add(action);
            }
            setActions(newActions);
        }
    }

    @Override
    protected String getGuidanceTitle() {
        return null;
    }

    @Override
    protected String getGuidanceDescription() {
        return null;
    }
}
