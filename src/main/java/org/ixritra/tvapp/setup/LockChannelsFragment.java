/*
 * Shows the browsable channels as checkbox rows for locking and unlocking, with the current
 * channel selected and a mini-player shown. Each row id is the channel's index in mChannels, and
 * mChannelsMap maps a channel id back to that index. Ticking a row asks the ChannelDataManager to
 * lock or unlock the channel, and focusing a row can tune to it after a one-second delay. Channel
 * additions and deletions rebuild the whole list, updates patch single rows, and the step closes
 * when no channels remain.
 */
package org.ixritra.tvapp.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixritra.sdk.controller.Callback;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.ChannelDataManager;
import org.ixritra.tvapp.main.ChannelTuner;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.preferences.TvPreferences;

public class LockChannelsFragment extends BaseGuidedStepFragment {
	final static private String TAG = "AS/TV/LockChannels";

	/**
	 * Row ids are indices into this list, so it is replaced together with the rows in
	 * loadChannels.
	 */
	private List<Channel> mChannels;
	/**
	 * Channel id to index in mChannels, which is also that row's action id.
	 */
	private final Map<Long, Integer> mChannelsMap = new HashMap<>();
	/**
	 * Stays -1 until the current channel is found. It is found again on each reload, so it follows
	 * the current channel.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Runs delayed tuning; onDestroy clears it so no pending tune runs after the step is
	 * destroyed.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Latest channel asked to tune; a pending run plays only if it still matches.
	 */
	private Channel mChannelToTune = null;

	@Override
	public int onProvideTheme() {
		return R.style.Theme_TV_GuidedStep_Action_Lock;
	}

	@Override
	protected String getDefaultDescription() {
		return getString(R.string.lock_channels_hint);
	}

	@NonNull
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(
				null,
				getDefaultDescription(),
				null,
				null
		);
	}

	@NonNull
	@Override
	public GuidedActionsStylist onCreateActionsStylist() {
		return new GuidedActionsStylist() {
			@Override
			public int onProvideLayoutId() {
				return R.layout.lb_custom_guidedactions_with_title;
			}

			@Override
			public int onProvideItemLayoutId() {
				return R.layout.lb_custom_guideactions_item_lock;
			}
		};
	}

	@Override
	protected boolean hasTitle() {
		return true;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.lock_channels);
	}

	@Override
	protected boolean shouldShowLockedChannelsTemporarily() {
		return true;
	}

	@Override
	protected boolean showMiniPlayer() {
		return true;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ChannelDataManager channelDataManager = activity.getChannelDataManager();
		if(channelDataManager != null) {
			// Registered here and removed in onDestroy, so channel changes drive the rows only
			// while the fragment exists.
			channelDataManager.addListener(mChannelDataManagerListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);

		ChannelDataManager channelDataManager = activity.getChannelDataManager();
		if(channelDataManager != null) {
			channelDataManager.removeListener(mChannelDataManagerListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves the step when no channels are left; also checked after a row is removed.
		checkChannelsCount();
	}

	private void checkChannelsCount() {
		if(activity.getChannelsCount() == 0) {
			Logger.v(TAG, "checkChannelsCount: no channels");
			moveToPrevFragment();
		}
	}

	@Override
	public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
		loadChannels(actions);
	}

	private void reloadChannels() {
		List<GuidedAction> actions = new ArrayList<>();
		loadChannels(actions);
		setActions(actions);
		// Selection is applied after setActions so it points at a row of the new list.
		updateCurrentPosition();
	}

	private void loadChannels(List<GuidedAction> actions) {
		ChannelTuner channelTuner = activity.getChannelTuner();
		Context context = getContext();
		// With no tuner or context no rows are added and mChannels, the map and mCurrentPosition
		// keep their previous values.
		if(channelTuner == null || context == null)
			return;

		final long currentChannelId = activity.getCurrentChannelId();
		mChannels = channelTuner.getBrowsableChannels();
		mChannelsMap.clear();
		mCurrentPosition = -1;

		for(int i = 0; i < mChannels.size(); i++) {
			Channel channel = mChannels.get(i);
			mChannelsMap.put(channel.getId(), i);
			actions.add(new GuidedAction.Builder(context)
					.id(i)
					.title(channel.getDisplayName())
					.checked(channel.isLocked())
					.checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
					.build());

			// Only the first row matching the current channel is selected; -1 from
			// getCurrentChannelId means none.
			if(currentChannelId != -1 && mCurrentPosition == -1 && channel.getId() == currentChannelId) {
				mCurrentPosition = i;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The view must exist before a row can be selected.
		updateCurrentPosition();
		return v;
	}

	private void updateCurrentPosition() {
		if(mCurrentPosition != -1) {
			setSelectedActionPosition(mCurrentPosition);
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		super.onGuidedActionClicked(action);

		// The action id is the list index, so this relies on mChannels matching the rows shown;
		// the row's checked state is passed as the lock flag.
		Channel channel = mChannels.get((int)action.getId());
		ChannelDataManager channelDataManager = activity.getChannelDataManager();

		if(channelDataManager != null) {
			// The subscription is kept through addSubscription; success does nothing and errors
			// are logged.
			addSubscription(
					channelDataManager
							.lockChannel(channel, action.isChecked())
							.subscribe(() -> {
							}, Logger::e)
			);
		}
	}

	@Override
	public void onGuidedActionFocused(GuidedAction action) {
		// A null focus is ignored before super sees it.
		if(action == null)
			return;

		super.onGuidedActionFocused(action);

		if(TvPreferences.getChannelEditorAutoplay(requireContext())) {
			tuneChannel(mChannels.get((int) action.getId()));
		}
	}

	private void tuneChannel(final Channel channel) {
		// Focusing A and then B within a second stores B, so A's run sees a mismatch and skips,
		// and only B plays, one second after its focus.
		mChannelToTune = channel;
		// Small delay in case if user is browsing items quickly, for example when he goes up and down to the same channel.
		mHandler.postDelayed(() -> {
			if (channel == mChannelToTune) {
				playChannel(channel);
				mChannelToTune = null;
			}
		}, 1000);
	}

	private void playChannel(Channel channel) {
		activity.tuneToChannel(channel);
	}

	private void updateChannels(long[] channelIds) {
		for(long channelId: channelIds) {
			updateChannel(channelId);
		}
	}

	/**
	 * Updates only channels that have a visible row. The row position is looked up again when the
	 * async lookup returns. A null result means the channel was removed, so its row is deleted.
	 */
	private void updateChannel(long channelId) {
		final ChannelDataManager channelDataManager = activity.getChannelDataManager();
		Integer pos = mChannelsMap.get(channelId);
		if(pos != null && channelDataManager != null) {
			// Rows can shift after removals: the channel at index 3 sits at row position 2 once an
			// earlier row is deleted, so the row is found by id, not by index.
			int actionPosition = findActionPositionById(pos);
			if(actionPosition != -1) {
				channelDataManager.getChannel(channelId, new Callback<Channel>() {
					@Override
					public void onSuccess(Channel channel) {
						// Looked up again because the rows can change while the channel is
						// fetched.
						int position = findActionPositionById(pos);
						if(position == -1)
							return;
						if(channel == null) {
							// channel has been removed
							List<GuidedAction> actions = getActions();
							actions.remove(position);
							setActions(actions);
							checkChannelsCount();
						}
						else {
							GuidedAction action = getActions().get(position);
							action.setTitle(channel.getDisplayName());
							action.setChecked(channel.isLocked());
							// Only this row is redrawn instead of resetting all actions.
							notifyActionChanged(position);
						}
					}

					@Override
					public void onError(String err) {
						Logger.e(TAG, "updateChannel: " + err);
					}
				});
			}
		}
	}

	private final ChannelDataManager.Listener mChannelDataManagerListener = new ChannelDataManager.Listener() {
		@Override
		public void onChannelsAdded(long[] channelIds) {
			// Additions and deletions change indices, so the whole list and map are rebuilt.
			reloadChannels();
		}

		@Override
		public void onChannelsUpdated(long[] channelIds) {
			// Updates keep indices, so only the affected rows are patched.
			updateChannels(channelIds);
		}

		@Override
		public void onChannelsDeleted(long[] channelIds) {
			reloadChannels();
		}

		@Override
		public void onChannelListUpdated() {

		}

		@Override
		public void onReady() {

		}
	};
}
