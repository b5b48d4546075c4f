/*
 * Base class for leanback guided setup steps: it gets an activity delegate from the host on
 * attach, reads the auth data and Google sign-in flag from its arguments in onCreate, and passes
 * them on to each next step it opens. Subclasses attach titles, descriptions and icons to action
 * ids through the protected maps, and the actions stylist's focus listener calls updateGuidance so
 * that the guidance panel shows the focused action's text, or the subclass defaults. Back-stack
 * helpers move between steps and call the delegate's exitSetup once the stack is emptied. Rx
 * containers are created in onCreate and released in onDestroy.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionEditText;
import androidx.leanback.widget.GuidedActionsStylist;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.controller.api.response.AuthData;
import org.ixritra.sdk.helpers.SettingDialogFragmentCompat;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;

import rx.subscriptions.CompositeSubscription;

public abstract class BaseGuidedStepFragment extends GuidedStepSupportFragment
    implements Callback.ContextAware
{

    private static final String TAG = "AS/TV/BaseGuidedStep";

    /**
     * Argument keys read in onCreate and rewritten by moveToNextFragment, so every step opened
     * through this class receives the latest values.
     */
    public static final String ARG_AUTH_DATA = "auth_data";
    public static final String ARG_GOOGLE_SIGN_IN_AVAILABLE = "google_sign_in_available";

    /**
     * Set in onAttach, so it is null before the fragment is attached.
     */
    protected MainActivityContract activity;
    /**
     * Both containers are created in onCreate and released in onDestroy; addSubscription before
     * onCreate hits a null field.
     */
    protected CompositeDisposable disposables;
    protected CompositeSubscription subscriptions;
    protected AuthData mAuthData;

    /**
     * Action ids below this value count as static; an id at or above it maps to mActionTags index
     * id minus offset.
     */
    private int mTagsOffset = 0;
    private final List<Bundle> mActionTags = new ArrayList<>();
    /**
     * All three maps are keyed by GuidedAction id and are only read by updateGuidance to fill the
     * guidance panel.
     */
    private final Map<Long, String> mActionTitle = new HashMap<>();
    private final Map<Long, String> mActionDescription = new HashMap<>();
    private final Map<Long, Integer> mActionIcon = new HashMap<>();

    boolean mGoogleSignInAvailable = false;
    /**
     * True from onCreate or onStart until onStop; isContextAttached depends on it.
     */
    protected boolean mStarted = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the delegate container fails fast here instead of failing later on a
        // null delegate.
        if(!(context instanceof MainActivityDelegateContainer)) {
            Log.e(TAG, "context does not implement MainActivityDelegateContainer: " + context);
            throw new IllegalStateException("Context must implement MainActivityDelegateContainer");
        }

        activity = ((MainActivityDelegateContainer)context).getMainActivityDelegate();
    }

    protected void addActionDescription(long id, @StringRes int descId) {
        // The string is resolved right away, so this needs an attached context.
        addActionDescription(id, getString(descId));
    }

    protected void addActionDescription(long id, String description) {
        mActionDescription.put(id, description);
    }

    protected void addActionIcon(long id, @DrawableRes int imageResId) {
        // Only the resource id is kept; updateGuidance resolves it when the action gains focus,
        // and without an entry it falls back to getDefaultIcon.
        mActionIcon.put(id, imageResId);
    }

    protected void removeActionIcon(long id) {
        mActionIcon.remove(id);
    }

    protected void addActionTitle(long id, String title) {
        mActionTitle.put(id, title);
    }

    protected void resetActionDescription() {
        // Titles and icons are kept; only descriptions are dropped.
        mActionDescription.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mStarted = false;
    }

    protected void addSubscription(Disposable subscription) {
        disposables.add(subscription);
    }

    @Override
    public int onProvideTheme() {
        // With a title the fixed title theme is used; otherwise the delegate's main theme.
        return hasTitle()
                ? R.style.Theme_TV_GuidedStep_WithTitle
                : activity.getMainTheme();
    }

    @NonNull
    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public int onProvideLayoutId() {
                return hasTitle() ? R.layout.lb_custom_guidance_with_title : R.layout.lb_custom_guidance;
            }
        };
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public int onProvideLayoutId() {
                return hasTitle() ? R.layout.lb_custom_guidedactions_with_title : R.layout.lb_custom_guidedactions;
            }

            @Override
            public int onProvideItemLayoutId() {
                return R.layout.lb_custom_guideactions_item;
            }

            @Override
            public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
                super.onBindViewHolder(vh, action);
                // Reacts only to gaining focus; items marked by createSubAction go to
                // onSubGuidedActionFocused, which does nothing by default, so they leave the
                // guidance as it is.
                vh.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        if (isSubAction(action)) {
                            onSubGuidedActionFocused(action);
                        } else {
                            onGuidedActionFocused(action);
                        }
                    }
                });
            }
        };
    }

    /**
     * Sub-actions are marked with a flag in the action's intent.
     */
    private boolean isSubAction(GuidedAction action) {
        Intent intent = action.getIntent();
        // Only the presence of the extra is checked, not its value; the marker is set by
        // createSubAction.
        return intent != null && intent.hasExtra("is_subaction");
    }

    @NonNull
    @Override
    public GuidedActionsStylist onCreateButtonActionsStylist() {
        GuidedActionsStylist stylist = new GuidedActionsStylist() {
            @Override
            public int onProvideLayoutId() {
                return hasTitle() ? R.layout.lb_custom_guidedbuttonactions_with_title
                        : R.layout.lb_guidedbuttonactions;
            }
        };
        // Marks this stylist for the button-actions column instead of the main list.
        stylist.setAsButtonActions();
        return stylist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before onStart so isContextAttached already holds while the fragment is being
        // created.
        mStarted = true;

        Bundle args = getArguments();
        if(args != null) {
            if (args.containsKey(ARG_AUTH_DATA)) {
                // Auth data is only parsed when the key is present, so mAuthData stays null for a
                // step opened without it.
                mAuthData = AuthData.fromJson(args.getString(ARG_AUTH_DATA));
            }

            mGoogleSignInAvailable = args.getBoolean(ARG_GOOGLE_SIGN_IN_AVAILABLE, false);
        }

        // All fields are set up before super.onCreate so that they are ready for any subclass
        // hooks it calls.
        disposables = new CompositeDisposable();
        subscriptions = new CompositeSubscription();

        Logger.v(TAG, "onCreate: authData=" + mAuthData + " googleSignInAvailable=" + mGoogleSignInAvailable);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The title view only exists in the with-title layouts, so the lookup is guarded by
        // hasTitle; getTitle returns null unless overridden.
        if(v != null && hasTitle()) {
            TextView titleView = v.findViewById(R.id.guidedactions_title);
            titleView.setText(getTitle());
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if(showMiniPlayer()) {
            // The first flag tells the delegate whether this step has any button actions.
            activity.showMiniPlayer(
                    getButtonActions().size() > 0,
                    shouldShowLockedChannelsTemporarily()
            );
        }

        Map<Long,String> descriptions = getActionDescription();
        if(descriptions != null) {
            // putAll overwrites, so for the same id a subclass map wins over a description added
            // earlier with addActionDescription.
            mActionDescription.putAll(descriptions);
        }
    }

    protected boolean shouldShowLockedChannelsTemporarily() {
        return false;
    }

    protected boolean hasTitle() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The containers are released after super.onDestroy, ending any pending Rx work of this
        // step.
        disposables.dispose();
        subscriptions.unsubscribe();

        // Mirrors the show in onActivityCreated, so showMiniPlayer must answer the same way at
        // both points.
        if(showMiniPlayer()) {
            activity.hideMiniPlayer();
        }
    }

    protected boolean showMiniPlayer() {
        return false;
    }

    protected String getTitle() { return null; }

    void removeThisFragmentFromBackStack() {
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            // Pops whatever entry is on top; it is assumed to belong to this step.
            fm.popBackStack();
        }
    }

    protected void replaceFragment(GuidedStepSupportFragment fragment) {
        // Pops this step first, so the new fragment takes its place instead of stacking on top of
        // it.
        removeThisFragmentFromBackStack();
        moveToNextFragment(fragment, false);
    }

    protected void moveToNextFragment(GuidedStepSupportFragment fragment) {
        moveToNextFragment(fragment, false);
    }

    void moveToNextFragment(GuidedStepSupportFragment fragment, boolean removeAll) {
        FragmentManager fm = getFragmentManager();
        if(fm == null) {
            Log.e(TAG, "moveToNextFragment: missing fragment manager");
            return;
        }

        // This step's arguments are passed on, and the target's own arguments win over them. The
        // current auth data and Google flag are then written last, so a sign-in made during this
        // step reaches the next one. If mAuthData is null, any auth_data string in the copied
        // arguments is passed on as is.
        Bundle ownArgs = getArguments();
        Bundle newArgs = ownArgs != null ? new Bundle(ownArgs) : new Bundle();
        if(fragment.getArguments() != null) {
            newArgs.putAll(fragment.getArguments());
        }

        if(mAuthData != null) {
            newArgs.putString(ARG_AUTH_DATA, mAuthData.toJson());
        }

        newArgs.putBoolean(ARG_GOOGLE_SIGN_IN_AVAILABLE, mGoogleSignInAvailable);

        if(removeAll) {
            // Clearing the whole stack before the add leaves the new fragment as the only step to
            // go back to.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragment.setArguments(newArgs);
        // The leanback helper places the fragment into fragment_container.
        add(fm, fragment, R.id.fragment_container);
    }

    public void moveToPrevFragment() {
        moveToPrevFragment(false, true);
    }

    public void moveToPrevFragment(boolean removeAll, boolean checkChannels) {
        FragmentManager fm = getFragmentManager();
        if(fm == null) {
            Log.e(TAG, "moveToPrevFragment: missing fragment manager");
            return;
        }

        // Count is read before popping; a count of 1 means this pop empties the stack.
        int backStackCount = fm.getBackStackEntryCount();

        if(removeAll) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else {
            fm.popBackStack();
        }

        // we are at the first fragment?
        if(removeAll || backStackCount == 1) {
            // For example, a count of 1 with removeAll false pops the last step and then leaves
            // setup; checkChannels is passed on unchanged.
            activity.exitSetup(checkChannels);
        }
    }

    public void moveToFirstFragment() {
        FragmentManager fm = getFragmentManager();
        if(fm == null) {
            Log.e(TAG, "moveToFirstFragment: missing fragment manager");
            return;
        }

        int backStackCount = fm.getBackStackEntryCount();
        if(backStackCount > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
            // Flag 0 pops everything above the first entry but keeps it, so the first step stays
            // shown; with an empty stack nothing happens.
            fm.popBackStack(entry.getId(), 0);
        }
    }

    public void close() {
        // Clears the whole back stack and leaves setup with the channel check turned on.
        moveToPrevFragment(true, true);
    }

    public void onGotAvailableSearchProviders() {}

    /**
     * Override to handle key events.
     */
    public void onKeyEvent(KeyEvent event) {}

    public void onGoogleSignInAvailable(boolean available) {
        // Stored so that the next moveToNextFragment writes the new value into the next step's
        // arguments.
        mGoogleSignInAvailable = available;
    }

    public void onSignIn(AuthData data) {
        // The new auth data replaces any parsed from the arguments and is forwarded by
        // moveToNextFragment.
        mAuthData = data;
    }

    public void onGotContentProviders() {}

    public void onEpgSourcesChanged() {}

    protected void setTagsOffset(int offset) {
        mTagsOffset = offset;
    }

    protected long addTags(Bundle tags) {
        // Returns the action id for the bundle: with offset 100 the first bundle gets 100 and the
        // second gets 101.
        mActionTags.add(tags);
        return mTagsOffset + mActionTags.size() - 1;
    }

    protected Bundle findTags(int index) {
        try {
            // Same result as getTagsSafe: an id out of range, including one below the offset that
            // gives a negative index, yields null.
            return getTags(index);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    protected boolean isStaticAction(int id) {
        return id < mTagsOffset;
    }

    protected Bundle getTags(int index) {
        // Unlike findTags and getTagsSafe, this throws IndexOutOfBoundsException for an unknown
        // id.
        return mActionTags.get(index - mTagsOffset);
    }

    protected Bundle getTagsSafe(int index) {
        try {
            return mActionTags.get(index - mTagsOffset);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    protected void resetTags() {
        // The offset is kept, so the next addTags starts again at the offset.
        mActionTags.clear();
    }

    protected void updateActionTitle(long actionId, CharSequence title) {
        // Each update helper looks up the action by id, does nothing when it is absent (-1), and
        // notifies the adapter so the item rebinds.
        int position = findActionPositionById(actionId);
        if(position != -1) {
            getActions().get(position).setTitle(title);
            notifyActionChanged(position);
        }
    }

    protected void updateActionDescriptionColor(long actionId, int color) {
        int position = findActionPositionById(actionId);
        if(position != -1) {
            // The item view can be null when it is not laid out, and then only the notify runs.
            View v = getActionItemView(position);
            if(v != null) {
                GuidedActionEditText description = v.findViewById(R.id.guidedactions_item_description);
                if(description != null) {
                    description.setTextColor(color);
                }
            }

            notifyActionChanged(position);
        }
    }

    protected void updateButtonActionTitle(long actionId, CharSequence title) {
        int position = findButtonActionPositionById(actionId);
        if(position != -1) {
            getButtonActions().get(position).setTitle(title);
            notifyButtonActionChanged(position);
        }
    }

    protected void updateActionDescription(long actionId, CharSequence description) {
        int position = findActionPositionById(actionId);
        if(position != -1) {
            getActions().get(position).setDescription(description);
            notifyActionChanged(position);
        }
    }

    protected void updateActionEnabled(long actionId, boolean enabled) {
        int position = findActionPositionById(actionId);
        if(position != -1) {
            getActions().get(position).setEnabled(enabled);
            notifyActionChanged(position);
        }
    }

    protected void updateActionFocusable(long actionId, boolean focusable) {
        int position = findActionPositionById(actionId);
        if(position != -1) {
            getActions().get(position).setFocusable(focusable);
            notifyActionChanged(position);
        }
    }

    protected void updateButtonActionEnabled(long actionId, boolean enabled) {
        int position = findButtonActionPositionById(actionId);
        if(position != -1) {
            getButtonActions().get(position).setEnabled(enabled);
            notifyButtonActionChanged(position);
        }
    }

    protected void updateActionChecked(long actionId, boolean checked) {
        int position = findActionPositionById(actionId);
        if(position != -1) {
            getActions().get(position).setChecked(checked);
            notifyActionChanged(position);
        }
    }

    public void onPreferenceDialogResult(String key, Object newValue) {}

    /**
     * Show file/folder select dialog
     */
    protected void showFileSelectDialog(String title, String name) {
        showFileSelectDialog(title, name, false);
    }

    protected void showFileSelectDialog(String title, String name, boolean foldersOnly) {
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            SettingDialogFragmentCompat dialog = new SettingDialogFragmentCompat();
            Bundle args = new Bundle();
            args.putString("name", name);
            // The dialog is told to pick folders or files through the type argument.
            args.putString("type", foldersOnly ? "folder" : "file");
            args.putString("title", title);
            dialog.setArguments(args);
            dialog.show(fm, "select_file_dialog");
        }
    }

    @Override
    public void onGuidedActionFocused(GuidedAction action) {
        super.onGuidedActionFocused(action);

        // Refreshes the guidance every time a main or button action gains focus.
        updateGuidance();
    }

    public void onSubGuidedActionFocused(GuidedAction action) {
    }

    /**
     * Update guidance state depending on which action is focused and which action list is focused.
     */
    protected void updateGuidance() {
        updateGuidance(null, null);
    }

    /**
     * Update guidance state depending on which action is focused and which action list is focused.
     */
    protected void updateGuidance(String forcedTitle, String forcedDescription) {
        Context context = getContext();
        // The -1 is always replaced: by the action's own icon, or by getDefaultIcon when none is
        // stored or no action is selected.
        int iconId = -1;
        CharSequence primaryText = null;
        CharSequence secondaryText = null;

        CharSequence actionPrimaryText = null;
        CharSequence actionSecondaryText = null;
        int actionPosition = getSelectedActionPosition();
        if (actionPosition != -1) {
            GuidedAction action = getActions().get(actionPosition);
            // Guidance text comes only from the maps filled by addActionTitle and
            // addActionDescription, not from the action's own title and description.
            actionPrimaryText = mActionTitle.get(action.getId());
            actionSecondaryText = mActionDescription.get(action.getId());
            Integer actionIcon = mActionIcon.get(action.getId());
            if(actionIcon != null) {
                iconId = actionIcon;
            } else {
                iconId = getDefaultIcon();
            }
        }
        else {
            iconId = getDefaultIcon();
        }

        CharSequence buttonActionPrimaryText = null;
        CharSequence buttonActionSecondaryText = null;
        int buttonActionPosition = getSelectedButtonActionPosition();
        if (buttonActionPosition != -1) {
            GuidedAction action = getButtonActions().get(buttonActionPosition);
            buttonActionPrimaryText = mActionTitle.get(action.getId());
            buttonActionSecondaryText = mActionDescription.get(action.getId());
        }

        // A selected button action's title wins over the main action's title whether or not its
        // list has focus; empty titles count as missing.
        if(forcedTitle != null) {
            primaryText = forcedTitle;
        } else if(buttonActionPrimaryText != null && !TextUtils.isEmpty(buttonActionPrimaryText)) {
            primaryText = buttonActionPrimaryText;
        } else if(actionPrimaryText != null && !TextUtils.isEmpty(actionPrimaryText)) {
            primaryText = actionPrimaryText;
        } else {
            primaryText = getDefaultTitle();
        }

        // Descriptions are only null-checked, so an empty string counts as a real description. If
        // the button list has focus and the button has no description but the main action has one,
        // the main action's description is shown.
        if(forcedDescription != null) {
            secondaryText = forcedDescription;
        } else if (isButtonActionListFocused()) {
            if(buttonActionSecondaryText != null) {
                secondaryText = buttonActionSecondaryText;
            }
            else if(actionSecondaryText == null) {
                secondaryText = getDefaultDescription();
            }
            else {
                secondaryText = actionSecondaryText;
            }
        } else {
            if(actionSecondaryText == null) {
                if(buttonActionSecondaryText != null) {
                    secondaryText = buttonActionSecondaryText;
                }
                else {
                    secondaryText = getDefaultDescription();
                }
            }
            else {
                secondaryText = actionSecondaryText;
            }
        }

        // A null title leaves the current title view text untouched, while a null description
        // clears the description view.
        if(primaryText != null) {
            TextView primaryTextView = getGuidanceStylist().getTitleView();
            if (primaryTextView != null) {
                primaryTextView.setText(primaryText);
            }
        }

        TextView secondaryTextView = getGuidanceStylist().getDescriptionView();
        if (secondaryTextView != null) {
            secondaryTextView.setText(secondaryText);
        }

        // An icon id of 0, the default, hides the icon view.
        Drawable icon = (context != null && iconId != 0) ? ContextCompat.getDrawable(context, iconId) : null;
        ImageView iconView = getGuidanceStylist().getIconView();
        if (iconView != null) {
            if (icon == null) {
                iconView.setVisibility(View.GONE);
                iconView.setImageDrawable(null);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon);
            }
        }
    }

    protected String getDefaultTitle() {
        return null;
    }

    /**
     * Zero means no icon; updateGuidance then hides the icon view.
     */
    protected int getDefaultIcon() {
        return 0;
    }

    protected String getDefaultDescription() {
        return null;
    }

    protected Map<Long,String> getActionDescription() {
        return null;
    }

    protected Map<Long,String> getActionTitle() {
        return null;
    }

    private boolean isActionListFocused() {
        View v = getView();
        if (v != null) {
            View list = v.findViewById(R.id.guidedactions_list);
            if (list != null) {
                return list.hasFocus();
            }
        }
        return false;
    }

    private boolean isButtonActionListFocused() {
        View v = getView();
        if (v != null) {
            // Returns false when the view or the list with this id is missing.
            View list = v.findViewById(R.id.guidedactions_list2);
            if (list != null) {
                return list.hasFocus();
            }
        }
        return false;
    }

    protected void showError(@StringRes int messageId) {
        showError(getString(messageId));
    }

    protected void showError(String message) {
        // The message is both logged and shown to the user as a toast.
        Logger.e(TAG, message);
        IxriTra.toast(message);
    }

    @Override
    public boolean isContextAttached() {
        // False after onStop even while the fragment is still attached.
        return mStarted && getContext() != null;
    }

    boolean isSignedIn() {
        // Needs both auth data and its own signed-in state.
        return mAuthData != null && mAuthData.isSignedIn();
    }

    protected GuidedAction createSubAction(GuidedAction.Builder builder) {
        // The extra marks the result for isSubAction; any intent set earlier on the builder is
        // replaced.
        return  builder
                .intent(new Intent().putExtra("is_subaction", true))
                .build();
    }
}
