/*
 * Holds typed references to the views of the player HUD layout and the bindable values the HUD
 * displays, and offers static factories that inflate or bind the tv_app_player_hud layout. A
 * concrete subclass supplies the setters, and the getters here return the protected fields those
 * setters write. Each inflate or bind overload without a component passes DataBindingUtil's
 * default component to the overload that takes one, which hands the layout resource to
 * ViewDataBinding. The view fields are final and assigned once in the constructor, so they refer
 * to the same views for the life of the binding.
 */
package org.ixritra.engine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ObservableLong;
import androidx.databinding.ViewDataBinding;

import org.ixritra.engine.R;
import org.ixritra.tvprovider.tvinput.VlcSession;

/**
 * Abstract so that a subclass decides how a change to each variable marks views for refresh;
 * callers get instances through inflate or bind rather than the constructor.
 */
public abstract class TvAppPlayerHudBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomFocusPlaceholder;

  @NonNull
  public final Button goLiveButton;

  @NonNull
  public final LinearLayout liveContainer;

  @NonNull
  public final ImageView playerMenu;

  @NonNull
  public final RelativeLayout playerOverlayButtons;

  @NonNull
  public final ImageView playerOverlayChannelLogo;

  @NonNull
  public final TextView playerOverlayCurrentProgram;

  @NonNull
  public final TextView playerOverlayLength;

  @NonNull
  public final ImageView playerOverlayPlay;

  @NonNull
  public final SeekBar playerOverlaySeekbar;

  @NonNull
  public final TextView playerOverlayTime;

  @NonNull
  public final TextView playerOverlayTitle;

  @NonNull
  public final ImageView playlistNext;

  @NonNull
  public final ImageView playlistPrevious;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final RelativeLayout progressOverlay;

  @NonNull
  public final ImageView selectMediaGroup;

  @NonNull
  public final ImageView showPip;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final ImageView tvAppSwitchPlayer;

  /**
   * Session that the HUD's click handlers call into; the concrete binding checks it for null at
   * click time, so with no session set the buttons do nothing.
   */
  @Bindable
  protected VlcSession mPlayer;

  /**
   * Wrapped in observables so that a later change to the wrapped value, not only a new wrapper
   * passed to the setter, can refresh the bound text.
   */
  @Bindable
  protected ObservableField<String> mTitle;

  @Bindable
  protected ObservableField<String> mCurrentProgramTitle;

  @Bindable
  protected ObservableField<String> mEngineInfo;

  /**
   * Playback length, used as the seekbar maximum and as input to the length text.
   */
  @Bindable
  protected ObservableLong mLength;

  /**
   * Current playback position, used for the seekbar progress and, with the length, for the length
   * text.
   */
  @Bindable
  protected ObservableInt mProgress;

  /**
   * Position shown as formatted text in the time view; kept separate from the progress value.
   */
  @Bindable
  protected ObservableInt mCurrentTime;

  /**
   * Views come in already resolved from the binding slots; _localFieldCount tells the base class
   * how many observable slots to track, and the concrete subclass passes one per observable
   * variable.
   */
  protected TvAppPlayerHudBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout bottomFocusPlaceholder, Button goLiveButton,
      LinearLayout liveContainer, ImageView playerMenu, RelativeLayout playerOverlayButtons,
      ImageView playerOverlayChannelLogo, TextView playerOverlayCurrentProgram,
      TextView playerOverlayLength, ImageView playerOverlayPlay, SeekBar playerOverlaySeekbar,
      TextView playerOverlayTime, TextView playerOverlayTitle, ImageView playlistNext,
      ImageView playlistPrevious, LinearLayout progressContainer, RelativeLayout progressOverlay,
      ImageView selectMediaGroup, ImageView showPip, LinearLayout titleContainer,
      ImageView tvAppSwitchPlayer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomFocusPlaceholder = bottomFocusPlaceholder;
    this.goLiveButton = goLiveButton;
    this.liveContainer = liveContainer;
    this.playerMenu = playerMenu;
    this.playerOverlayButtons = playerOverlayButtons;
    this.playerOverlayChannelLogo = playerOverlayChannelLogo;
    this.playerOverlayCurrentProgram = playerOverlayCurrentProgram;
    this.playerOverlayLength = playerOverlayLength;
    this.playerOverlayPlay = playerOverlayPlay;
    this.playerOverlaySeekbar = playerOverlaySeekbar;
    this.playerOverlayTime = playerOverlayTime;
    this.playerOverlayTitle = playerOverlayTitle;
    this.playlistNext = playlistNext;
    this.playlistPrevious = playlistPrevious;
    this.progressContainer = progressContainer;
    this.progressOverlay = progressOverlay;
    this.selectMediaGroup = selectMediaGroup;
    this.showPip = showPip;
    this.titleContainer = titleContainer;
    this.tvAppSwitchPlayer = tvAppSwitchPlayer;
  }

  /**
   * Setting a new session changes which object later clicks reach.
   */
  public abstract void setPlayer(@Nullable VlcSession player);

  @Nullable
  public VlcSession getPlayer() {
    return mPlayer;
  }

  public abstract void setTitle(@Nullable ObservableField<String> title);

  @Nullable
  public ObservableField<String> getTitle() {
    return mTitle;
  }

  public abstract void setCurrentProgramTitle(@Nullable ObservableField<String> currentProgramTitle);

  @Nullable
  public ObservableField<String> getCurrentProgramTitle() {
    return mCurrentProgramTitle;
  }

  public abstract void setEngineInfo(@Nullable ObservableField<String> engineInfo);

  @Nullable
  public ObservableField<String> getEngineInfo() {
    return mEngineInfo;
  }

  public abstract void setLength(@Nullable ObservableLong length);

  @Nullable
  public ObservableLong getLength() {
    return mLength;
  }

  public abstract void setProgress(@Nullable ObservableInt progress);

  @Nullable
  public ObservableInt getProgress() {
    return mProgress;
  }

  public abstract void setCurrentTime(@Nullable ObservableInt currentTime);

  @Nullable
  public ObservableInt getCurrentTime() {
    return mCurrentTime;
  }

  /**
   * With attachToRoot false, root is used only for layout parameters and the returned binding's
   * root is not added to it, as with LayoutInflater.
   */
  @NonNull
  public static TvAppPlayerHudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the three-argument inflate, but with an explicit binding component.
   */
  @Deprecated
  @NonNull
  public static TvAppPlayerHudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TvAppPlayerHudBinding>inflateInternal(inflater, R.layout.tv_app_player_hud, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root view has no layout parameters from a container until the
   * caller adds it.
   */
  @NonNull
  public static TvAppPlayerHudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Component-taking variant of the single-argument inflate, again with no parent and no
   * attachment.
   */
  @Deprecated
  @NonNull
  public static TvAppPlayerHudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TvAppPlayerHudBinding>inflateInternal(inflater, R.layout.tv_app_player_hud, null, false, component);
  }

  /**
   * Binds to a view that is already inflated; the view should be the root of a tv_app_player_hud
   * layout.
   */
  public static TvAppPlayerHudBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TvAppPlayerHudBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind returns a general binding, so the result is cast to this type.
    return (TvAppPlayerHudBinding)bind(component, view, R.layout.tv_app_player_hud);
  }
}
