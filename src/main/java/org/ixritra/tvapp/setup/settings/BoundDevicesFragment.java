/*
 * Lists the devices bound to the signed-in account on a guided-step screen and lets the user
 * unbind one of them. When the view is created, loadDevices fetches the list on an io thread and,
 * back on the main thread, updateDeviceActions rebuilds the device rows; each row gets its id from
 * addTags, and the tag bundle holds that row's index into mDevices. Focusing a row turns that
 * index back into a BoundDevice, shows its name and last-seen time, stores it in mSelectedDevice
 * and enables the unbind button. A successful unbind reloads the list and publishes a
 * "refresh-auth" event, while mLoading and mDevices choose the default description.
 */
package org.ixritra.tvapp.setup.settings;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.BoundDevice;
import org.ixritra.sdk.events.AppEvent;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.setup.BaseGuidedStepFragment;

public class BoundDevicesFragment extends BaseGuidedStepFragment {

    private final static String TAG = "AS/TV/BoundDevices";

    /**
     * Button ids are 1 and 2, and device rows use ids from 100 up, so an id >=
     * ACTION_DEVICE_OFFSET means a device row (or the placeholder or empty row) and never a
     * button.
     */
    private final static long ACTION_OK = 1;
    private final static long ACTION_SIGN_OUT = 2;
    private final static long ACTION_DEVICE_OFFSET = 100;

    /**
     * Replaced as a whole by each successful load. The indices stored in row tags point into this
     * list, so the rows must be rebuilt whenever it changes.
     */
    private List<BoundDevice> mDevices = new ArrayList<>();
    /**
     * Set when a device row gets focus. Cleared when a row without a valid index gets focus or
     * after a successful unbind; unbindDevice takes its device id from here.
     */
    private BoundDevice mSelectedDevice = null;
    /**
     * Set only once onCreateButtonActions has run, so the null checks below skip enabling or
     * disabling the unbind button before it exists.
     */
    private GuidedAction mSignOutAction = null;
    /**
     * True from the start of a fetch until its response or error arrives.
     */
    private boolean mLoading = false;

    @Override
    protected String getDefaultTitle() {
        return getString(R.string.my_devices);
    }

    @Override
    protected String getDefaultDescription() {
        // Loading is tested first, so an empty list that is still being fetched shows the loading
        // text and not the empty text.
        if (mLoading) {
            return getString(R.string.bound_devices_loading);
        } else if (mDevices.isEmpty()) {
            return getString(R.string.bound_devices_empty);
        } else {
            return getString(R.string.bound_devices_select_device);
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getDefaultTitle();
        String description = getDefaultDescription();
        return new GuidanceStylist.Guidance(title, description, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // The same offset is used by updateDeviceActions after resetTags, so device row ids keep
        // starting at 100.
        setTagsOffset((int)ACTION_DEVICE_OFFSET);

        // Add a placeholder action for now (will be replaced when devices are loaded)
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_DEVICE_OFFSET)
                .title(getString(R.string.bound_devices_loading))
                .enabled(false)
                .build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is fetched again every time the view is created.
        loadDevices();
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateButtonActions(actions, savedInstanceState);

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_OK)
                .title("OK")
                .build());

        // Starts disabled and is enabled only when a row with a valid device index gets focus.
        mSignOutAction = new GuidedAction.Builder(getActivity())
                .id(ACTION_SIGN_OUT)
                .title(getString(R.string.unbind))
                .enabled(false)
                .build();

        actions.add(mSignOutAction);
    }

    @Override
    public void onGuidedActionFocused(@androidx.annotation.NonNull GuidedAction action) {
        Logger.i(TAG, "qqq:onGuidedActionFocused: id=" + action.getId());

        // Check if this is a device action
        if (action.getId() >= ACTION_DEVICE_OFFSET) {
            Bundle tags = getTagsSafe((int) action.getId());
            Logger.i(TAG, "qqq:onGuidedActionFocused: tags=" + tags);
            if(tags != null) {
                // A missing key also gives -1. The "no devices" row stores -1 on purpose, so it
                // lands in the else branch below.
                int deviceIndex = tags.getInt("device_index", -1);
                if (deviceIndex >= 0 && deviceIndex < mDevices.size()) {
                    BoundDevice device = mDevices.get(deviceIndex);

                    // Update description with device info
                    String deviceName = device.getDeviceName() != null ?
                            device.getDeviceName() : getString(R.string.unknown_device);
                    // The title becomes the device name and the description becomes the relative
                    // time, for example "5 minutes ago".
                    updateGuidance(
                            deviceName,
                            formatRelativeTime(device.getLastSeenAt())
                    );

                    mSelectedDevice = device;

                    // Enable unbind button
                    if (mSignOutAction != null) {
                        updateButtonActionEnabled(ACTION_SIGN_OUT, true);
                    }
                } else {
                    // Focus on a row that points to no device, such as the "no devices" row,
                    // restores the default guidance and disables unbind.
                    updateGuidance();
                    mSelectedDevice = null;

                    if (mSignOutAction != null) {
                        updateButtonActionEnabled(ACTION_SIGN_OUT, false);
                    }
                }
            }
        }
    }

    @Override
    public void onGuidedActionClicked(@NonNull GuidedAction action) {
        long actionId = action.getId();
        if (actionId == ACTION_OK) {
            moveToPrevFragment();
        } else if (actionId == ACTION_SIGN_OUT) {
            if (mSelectedDevice != null) {
                // Does nothing while no device row has been focused.
                unbindDevice(mSelectedDevice.getDeviceId());
            }
        }
    }

    private void loadDevices() {
        // The token is checked before mLoading is set, so a missing token shows an error without
        // switching the description to loading.
        if (mAuthData == null || mAuthData.ace_auth_token == null) {
            Logger.e(TAG, "loadDevices: no auth token");
            showError(getString(R.string.bound_devices_not_signed_in));
            return;
        }
        Logger.i(TAG, "qqq:loadDevices");

        // updateGuidance is called after the flag is set, so the description changes to the
        // loading text.
        mLoading = true;
        updateGuidance();

        EngineApi api = EngineApi.getInstance();
        if (api == null || !api.isRunning()) {
            // The flag is cleared before updateGuidance, so the description does not stay on the
            // loading text.
            mLoading = false;
            showError(getString(R.string.bound_devices_engine_not_running));
            updateGuidance();
            return;
        }

        // The request runs on an io thread. Results come back on the main thread because the
        // callbacks change actions and guidance.
        addSubscription(api.api().listBoundDevices(mAuthData.ace_auth_token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            mLoading = false;

                            // A response with no error but a null result is also treated as a
                            // failure, and its message falls back to the unknown-error string.
                            if (response.error != null || response.result == null) {
                                String errorMessage = response.error != null ?
                                        response.error.message :
                                        getString(R.string.bound_devices_unknown_error);
                                Logger.e(TAG, "loadDevices: error: " + errorMessage);
                                showError(getString(R.string.bound_devices_load_failed, errorMessage));
                                updateGuidance();
                            } else {
                                mDevices = response.result.getDevices();

                                // No updateGuidance call is made here. updateDeviceActions ends by
                                // calling the focus handler on the first row, and that call
                                // refreshes the guidance.
                                updateDeviceActions();
                            }
                        },
                        e -> {
                            mLoading = false;
                            Logger.e(TAG, "loadDevices: exception", e);
                            String errorMessage = e.getMessage() != null ?
                                    e.getMessage() :
                                    getString(R.string.bound_devices_unknown_error);
                            showError(getString(R.string.bound_devices_load_failed, errorMessage));
                            updateGuidance();
                        }
                )
        );
    }

    /**
     * Replaces every row in the device id range with one row per device, or with a single disabled
     * "no devices" row. It then runs the focus handler on the first action so guidance and the
     * unbind button match it.
     */
    private void updateDeviceActions() {
        List<GuidedAction> actions = getActions();

        // Remove all existing device actions (ID >= ACTION_DEVICE_OFFSET)
        for (int i = actions.size() - 1; i >= 0; i--) {
            GuidedAction action = actions.get(i);
            if (action.getId() >= ACTION_DEVICE_OFFSET) {
                actions.remove(i);
            }
        }

        // Tags are cleared and the offset is set again, so ids restart for the new list. For
        // example, three devices get rows whose tags hold indices 0, 1 and 2.
        resetTags();
        setTagsOffset((int) ACTION_DEVICE_OFFSET);

        // Add actions for each device
        if (mDevices.isEmpty()) {
            Bundle tags = new Bundle();
            tags.putInt("device_index", -1);
            long actionId = addTags(tags);
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(actionId)
                    .title(getString(R.string.bound_devices_empty))
                    .enabled(false)
                    .build());
        } else {
            for (int i = 0; i < mDevices.size(); i++) {
                BoundDevice device = mDevices.get(i);

                String deviceName = device.getDeviceName() != null ?
                        device.getDeviceName() : getString(R.string.unknown_device);

                Bundle tags = new Bundle();
                tags.putInt("device_index", i);
                long actionId = addTags(tags);
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(actionId)
                        .title(deviceName)
                        .build());
            }
        }

        setActions(actions);

        // Focus on first device action
        if (!actions.isEmpty()) {
            // The handler is called directly, not through the UI, so guidance and the unbind state
            // follow the first action even though no user focus took place.
            onGuidedActionFocused(actions.get(0));
        }
    }

    /**
     * Sends the unbind request for deviceId, using the same token and engine checks as
     * loadDevices.
     */
    private void unbindDevice(String deviceId) {
        if (mAuthData == null || mAuthData.ace_auth_token == null) {
            Logger.e(TAG, "unbindDevice: no auth token");
            showError(getString(R.string.bound_devices_not_signed_in));
            return;
        }

        EngineApi api = EngineApi.getInstance();
        if (api == null || !api.isRunning()) {
            showError(getString(R.string.bound_devices_engine_not_running));
            return;
        }

        // Disable the unbind action
        if (mSignOutAction != null) {
            // Disabled while the request is pending, so the button cannot send a second request;
            // every failure path enables it again.
            updateButtonActionEnabled(ACTION_SIGN_OUT, false);
        }

        addSubscription(api.api().unbindDevice(mAuthData.ace_auth_token, deviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // Success needs all three conditions: no error, a non-null result, and
                            // getSuccess() true.
                            if (response.error == null && response.result != null && response.result.getSuccess()) {
                                // Successfully unbound - refresh list
                                IxriTra.toast(getString(R.string.unbind_ok));

                                mSelectedDevice = null;

                                if (mSignOutAction != null) {
                                    updateButtonActionEnabled(ACTION_SIGN_OUT, false);
                                }

                                // Reload devices list
                                loadDevices();

                                // Refresh auth data in other places
                                Logger.v(TAG, "publish refresh event");
                                // forceRefresh is set to true in the event, so listeners elsewhere
                                // refresh their auth data after the unbind.
                                AppEvent event = AppEvent.create("refresh-auth");
                                event.getParameters().putBoolean("forceRefresh", true);
                                IxriTra.publishAppEvent(event);
                            } else {
                                // mSelectedDevice is kept, so the user can press unbind again for
                                // the same device.
                                String errorMessage = response.error != null ?
                                        response.error.message :
                                        getString(R.string.bound_devices_unknown_error);
                                Logger.e(TAG, "unbindDevice: failed: " + errorMessage);
                                IxriTra.toast(getString(R.string.unbind_failed));
                                if (mSignOutAction != null) {
                                    updateButtonActionEnabled(ACTION_SIGN_OUT, true);
                                }
                            }
                        },
                        e -> {
                            Logger.e(TAG, "unbindDevice: exception", e);
                            IxriTra.toast(getString(R.string.unbind_failed));
                            if (mSignOutAction != null) {
                                updateButtonActionEnabled(ACTION_SIGN_OUT, true);
                            }
                        }
                )
        );
    }

    /**
     * Turns a timestamp string into text such as "3 hours ago". A null value, a parse failure or
     * any exception gives the time-unknown string.
     */
    private String formatRelativeTime(String timeString) {
        if (timeString == null) {
            return getString(R.string.time_unknown);
        }

        try {
            // Normalize the fractional seconds to exactly 3 digits
            // and remove ':' from the time zone part so that the
            // "yyyy-MM-dd'T'HH:mm:ss.SSSZ" pattern can parse it.
            String adjusted = timeString;
            // Only the text after the first dot is searched for the zone sign, so the hyphens in
            // the date are never mistaken for it. Without a dot the string is passed on unchanged,
            // and the ".SSS" part of the pattern then has nothing to match.
            if(adjusted.contains(".")) {
                int start = adjusted.indexOf(".") + 1;
                String prefix = adjusted.substring(0, start);
                String suffix = adjusted.substring(start);

                int end;
                int plus = suffix.indexOf('+');
                int minus = suffix.indexOf('-');
                if (plus >= 0 && minus >= 0) {
                    end = Math.min(plus, minus);
                } else if (plus >= 0) {
                    end = plus;
                } else if (minus >= 0) {
                    end = minus;
                } else {
                    end = -1;
                }

                // end is 0 when the fraction has no digits before the sign; in that case the
                // string is left unchanged.
                if(end > 0) {
                    String ms = suffix.substring(0, end);
                    suffix = suffix.substring(end);
                    // Example: "30.123456+02:00" becomes ms "123" and suffix "+0200". Example:
                    // "30.5-05:00" becomes ms "500", because the padding adds zeros on the right,
                    // and suffix "-0500".
                    if(ms.length() > 3) {
                        ms = ms.substring(0, 3);
                    }
                    else if(ms.length() < 3) {
                        ms = String.format("%-3s", ms).replace(' ', '0');
                    }
                    suffix = suffix.replace(":", "");
                    adjusted = prefix + ms + suffix;
                }
            }

            // The formatter uses the default locale and time zone, and Z reads an offset such as
            // "+0200".
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date boundDate = inputFormat.parse(adjusted);
            if (boundDate == null) {
                Logger.e(TAG, "formatBoundAt: failed to parse date: " + timeString);
                return getString(R.string.time_unknown);
            }

            Date now = new Date();
            // Integer division drops any part of a second.
            long diffInSeconds = (now.getTime() - boundDate.getTime()) / 1000;

            // A time in the future, for example from clock skew, is shown as just now.
            if (diffInSeconds < 0) {
                return getString(R.string.time_just_now);
            } else if (diffInSeconds < 60) {
                // Each unit is reached by truncating division. For example, 59 s gives "59
                // seconds", 5400 s gives 1 hour, and 90000 s gives 1 day.
                return getResources().getQuantityString(R.plurals.time_seconds_ago,
                        (int) diffInSeconds, (int) diffInSeconds);
            } else if (diffInSeconds < 3600) {
                long minutes = diffInSeconds / 60;
                return getResources().getQuantityString(R.plurals.time_minutes_ago,
                        (int) minutes, (int) minutes);
            } else if (diffInSeconds < 86400) {
                long hours = diffInSeconds / 3600;
                return getResources().getQuantityString(R.plurals.time_hours_ago,
                        (int) hours, (int) hours);
            } else {
                long days = diffInSeconds / 86400;
                return getResources().getQuantityString(R.plurals.time_days_ago,
                        (int) days, (int) days);
            }
        } catch (Exception e) {
            Logger.e(TAG, "formatBoundAt: error parsing date: " + timeString, e);
            return getString(R.string.time_unknown);
        }
    }
}
