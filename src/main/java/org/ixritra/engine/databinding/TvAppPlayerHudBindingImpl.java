/*
 * Concrete HUD binding that tracks pending work in a dirty bit mask, with one bit per variable
 * plus 0x80 for a full refresh, and redraws only the views whose inputs changed. Setters and
 * observable change callbacks set bits under the object's lock and request a rebind;
 * executeBindings later takes and clears the mask, reads each observable's current value and
 * pushes text, seekbar progress and maximum, and playback time to the views. Eight click
 * listeners, created once, share _internalCallbackOnClick, which picks the player action by the
 * source id each listener carries. The listeners are attached only on a full refresh, which the
 * constructor starts through invalidateAll.
 */
package org.ixritra.engine.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.ixritra.engine.BR;
import org.ixritra.engine.R;

public class TvAppPlayerHudBindingImpl extends TvAppPlayerHudBinding implements org.ixritra.engine.generated.callback.OnClickListener.Listener {

    /**
     * Null because the layout has no included layouts that need their own bindings.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the ids of views with no binding expression to their binding slots, 15 to 20; slots 0
     * to 14 hold views found through their binding tags, which the constructor clears afterwards.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title_container, 15);
        sViewsWithIds.put(R.id.player_overlay_channel_logo, 16);
        sViewsWithIds.put(R.id.progress_container, 17);
        sViewsWithIds.put(R.id.live_container, 18);
        sViewsWithIds.put(R.id.player_overlay_buttons, 19);
        sViewsWithIds.put(R.id.bottom_focus_placeholder, 20);
    }
    // views
    @NonNull
    private final android.widget.TextView mboundView3;
    /**
     * Each callback wraps this binding with a source id, and the number in the field name is the
     * id that selects its branch in _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * Collects the layout's 21 views, slots 0 through 20, into an array before the private
     * constructor distributes them.
     */
    public TvAppPlayerHudBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    /**
     * Passes 6 local fields, one per observable variable in registration slots 0 to 5; the player
     * is a plain object and takes no slot.
     */
    private TvAppPlayerHudBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 6
            , (android.widget.FrameLayout) bindings[20]
            , (android.widget.Button) bindings[6]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.SeekBar) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.ImageView) bindings[14]
            );
        // Clears the binding tags used to find these views, so the views are left with no tag of
        // their own.
        this.goLiveButton.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.playerMenu.setTag(null);
        this.playerOverlayCurrentProgram.setTag(null);
        this.playerOverlayLength.setTag(null);
        this.playerOverlayPlay.setTag(null);
        this.playerOverlaySeekbar.setTag(null);
        this.playerOverlayTime.setTag(null);
        this.playerOverlayTitle.setTag(null);
        this.playlistNext.setTag(null);
        this.playlistPrevious.setTag(null);
        this.progressOverlay.setTag(null);
        this.selectMediaGroup.setTag(null);
        this.showPip.setTag(null);
        this.tvAppSwitchPlayer.setTag(null);
        // Records this binding on the root view, so the root can later be traced back to this
        // binding.
        setRootTag(root);
        // listeners
        mCallback8 = new org.ixritra.engine.generated.callback.OnClickListener(this, 8);
        mCallback6 = new org.ixritra.engine.generated.callback.OnClickListener(this, 6);
        mCallback4 = new org.ixritra.engine.generated.callback.OnClickListener(this, 4);
        mCallback2 = new org.ixritra.engine.generated.callback.OnClickListener(this, 2);
        mCallback7 = new org.ixritra.engine.generated.callback.OnClickListener(this, 7);
        mCallback5 = new org.ixritra.engine.generated.callback.OnClickListener(this, 5);
        mCallback3 = new org.ixritra.engine.generated.callback.OnClickListener(this, 3);
        mCallback1 = new org.ixritra.engine.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Replaces the mask with 0x80 rather than adding to it; every update group tested in
     * executeBindings (0x81, 0xd2, 0x84, 0x88, 0xa0, 0x82, 0x90) includes 0x80, so the next pass
     * updates all views and attaches the listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    /**
     * Reports pending work whenever any dirty bit is set; with no included layouts there are no
     * child bindings to consult.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a variable by its BR id to the typed setter and returns false for ids this layout
     * does not declare; a value of the wrong type fails at the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.engineInfo == variableId) {
            setEngineInfo((androidx.databinding.ObservableField<java.lang.String>) variable);
        }
        else if (BR.progress == variableId) {
            setProgress((androidx.databinding.ObservableInt) variable);
        }
        else if (BR.currentTime == variableId) {
            setCurrentTime((androidx.databinding.ObservableInt) variable);
        }
        else if (BR.title == variableId) {
            setTitle((androidx.databinding.ObservableField<java.lang.String>) variable);
        }
        else if (BR.length == variableId) {
            setLength((androidx.databinding.ObservableLong) variable);
        }
        else if (BR.currentProgramTitle == variableId) {
            setCurrentProgramTitle((androidx.databinding.ObservableField<java.lang.String>) variable);
        }
        else if (BR.player == variableId) {
            setPlayer((org.ixritra.tvprovider.tvinput.VlcSession) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * updateRegistration moves the change listener from the previous observable to this one in
     * slot 0, so later value changes arrive in onFieldChange with id 0; the same pattern holds in
     * the observable setters below with slots 1 to 5.
     */
    public void setEngineInfo(@Nullable androidx.databinding.ObservableField<java.lang.String> EngineInfo) {
        updateRegistration(0, EngineInfo);
        this.mEngineInfo = EngineInfo;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.engineInfo);
        super.requestRebind();
    }
    public void setProgress(@Nullable androidx.databinding.ObservableInt Progress) {
        updateRegistration(1, Progress);
        this.mProgress = Progress;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.progress);
        super.requestRebind();
    }
    public void setCurrentTime(@Nullable androidx.databinding.ObservableInt CurrentTime) {
        updateRegistration(2, CurrentTime);
        this.mCurrentTime = CurrentTime;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.currentTime);
        super.requestRebind();
    }
    public void setTitle(@Nullable androidx.databinding.ObservableField<java.lang.String> Title) {
        updateRegistration(3, Title);
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.title);
        super.requestRebind();
    }
    public void setLength(@Nullable androidx.databinding.ObservableLong Length) {
        updateRegistration(4, Length);
        this.mLength = Length;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.length);
        super.requestRebind();
    }
    public void setCurrentProgramTitle(@Nullable androidx.databinding.ObservableField<java.lang.String> CurrentProgramTitle) {
        updateRegistration(5, CurrentProgramTitle);
        this.mCurrentProgramTitle = CurrentProgramTitle;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.currentProgramTitle);
        super.requestRebind();
    }
    /**
     * No registration here because the session is not observable; bit 0x40 feeds only the
     * playback-time group, and click handlers read mPlayer when a click happens, so they need no
     * rebind.
     */
    public void setPlayer(@Nullable org.ixritra.tvprovider.tvinput.VlcSession Player) {
        this.mPlayer = Player;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.player);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot passed to updateRegistration; a true result tells the base class to
     * schedule a rebind, and an unknown slot returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeEngineInfo((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeProgress((androidx.databinding.ObservableInt) object, fieldId);
            case 2 :
                return onChangeCurrentTime((androidx.databinding.ObservableInt) object, fieldId);
            case 3 :
                return onChangeTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeLength((androidx.databinding.ObservableLong) object, fieldId);
            case 5 :
                return onChangeCurrentProgramTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Observable fields report a value change with BR._all; any other field id is ignored and
     * causes no rebind.
     */
    private boolean onChangeEngineInfo(androidx.databinding.ObservableField<java.lang.String> EngineInfo, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeProgress(androidx.databinding.ObservableInt Progress, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCurrentTime(androidx.databinding.ObservableInt CurrentTime, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTitle(androidx.databinding.ObservableField<java.lang.String> Title, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x10 feeds both the seekbar maximum (0x90) and the playback-time text (0xd2), so a
     * length change refreshes both.
     */
    private boolean onChangeLength(androidx.databinding.ObservableLong Length, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCurrentProgramTitle(androidx.databinding.ObservableField<java.lang.String> CurrentProgramTitle, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    /**
     * The mask is copied and cleared under the lock, so a change that arrives during this pass
     * sets fresh bits and schedules another pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads every variable into a local once, so all views in this pass see the same values
        // even if a setter runs in between.
        androidx.databinding.ObservableField<java.lang.String> engineInfo = mEngineInfo;
        androidx.databinding.ObservableInt progress = mProgress;
        androidx.databinding.ObservableInt currentTime = mCurrentTime;
        androidx.databinding.ObservableField<java.lang.String> title = mTitle;
        androidx.databinding.ObservableLong length = mLength;
        androidx.databinding.ObservableField<java.lang.String> currentProgramTitle = mCurrentProgramTitle;
        org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;

        long longPiece0 = 0;
        long longPiece1 = 0;
        long longPiece2 = 0;
        long longPiece3 = 0;
        long longPiece4 = 0;
        java.lang.String playerOverlayTimeJavaLangStringMillisToStringCurrentTime = null;
        java.lang.String engineInfoGet = null;
        java.lang.String titleGet = null;
        long lengthGet = 0;
        int progressGet = 0;
        java.lang.String currentProgramTitleGet = null;
        int currentTimeGet = 0;

        // Engine info group (bit 0x1 or full refresh); with a null observable the text is set to
        // null.
        longPiece0 = dirtyFlags & 0x81L;
        if (longPiece0 != 0) {
                if (engineInfo != null) {
                    // read engineInfo.get()
                    engineInfoGet = engineInfo.get();
                }
        }
        // Group 0xd2 covers progress, length, player and full refresh, because setPlaybackTime
        // needs all three; for example, dirtyFlags 0x2 gives 0x2 & 0xd2 = 0x2, so both progress
        // and length are read, and a null observable reads as 0.
        longPiece1 = dirtyFlags & 0xd2L;
        if (longPiece1 != 0) {



                // read progress != null ? progress.get() : 0
                progressGet = ((progress) != (null)) ? progress.get() : 0;
                // read length != null ? length.get() : 0
                lengthGet = ((length) != (null)) ? length.get() : 0;
        }
        // Group 0x84: a null currentTime reads as 0, and that value is formatted through
        // MiscUtils.millisToString before it reaches the text view.
        longPiece2 = dirtyFlags & 0x84L;
        if (longPiece2 != 0) {
                // read currentTime != null ? currentTime.get() : 0
                currentTimeGet = ((currentTime) != (null)) ? currentTime.get() : 0;
                // read MiscUtils.millisToString(currentTime != null ? currentTime.get() : 0)
                playerOverlayTimeJavaLangStringMillisToStringCurrentTime = org.ixritra.sdk.utils.MiscUtils.millisToString(currentTimeGet);
        }
        // Title group (bit 0x8 or full refresh); with a null observable the title text is set to
        // null.
        longPiece3 = dirtyFlags & 0x88L;
        if (longPiece3 != 0) {
                if (title != null) {
                    // read title.get()
                    titleGet = title.get();
                }
        }
        // Current program group (bit 0x20 or full refresh); with a null observable the program
        // text is set to null.
        longPiece4 = dirtyFlags & 0xa0L;
        if (longPiece4 != 0) {
                if (currentProgramTitle != null) {
                    // read currentProgramTitle.get()
                    currentProgramTitleGet = currentProgramTitle.get();
                }
        }

        // The listener objects never change, so they are attached only when 0x80 is set, and later
        // partial passes skip this step.
        if ((dirtyFlags & 0x80L) != 0) {
            this.goLiveButton.setOnClickListener(mCallback1);
            this.playerMenu.setOnClickListener(mCallback6);
            this.playerOverlayPlay.setOnClickListener(mCallback4);
            this.playlistNext.setOnClickListener(mCallback5);
            this.playlistPrevious.setOnClickListener(mCallback3);
            this.selectMediaGroup.setOnClickListener(mCallback2);
            this.showPip.setOnClickListener(mCallback7);
            this.tvAppSwitchPlayer.setOnClickListener(mCallback8);
        }
        if (longPiece0 != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, engineInfoGet);
        }
        if (longPiece4 != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.playerOverlayCurrentProgram, currentProgramTitleGet);
        }
        // The session is passed even when it is null, together with the length and progress read
        // above.
        if (longPiece1 != 0) {
            org.ixritra.tvprovider.tvinput.VlcSession.setPlaybackTime(this.playerOverlayLength, player, lengthGet, progressGet);
        }
        // Narrower than the read group: with dirtyFlags 0x10 only, progress is read for the
        // playback time but the seekbar progress is left as it is, while 0x90 still updates its
        // maximum.
        if ((dirtyFlags & 0x82L) != 0) {
            androidx.databinding.adapters.SeekBarBindingAdapter.setProgress(this.playerOverlaySeekbar, progressGet);
        }
        if ((dirtyFlags & 0x90L) != 0) {
            org.ixritra.tvprovider.tvinput.VlcSession.setProgressMax(this.playerOverlaySeekbar, lengthGet);
        }
        if (longPiece2 != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.playerOverlayTime, playerOverlayTimeJavaLangStringMillisToStringCurrentTime);
        }
        if (longPiece3 != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.playerOverlayTitle, titleGet);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 8: {
                // player.showResolver()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call showResolver
                    player.showResolver();
                }
                break;
            }
            case 6: {
                // player.showMenu()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call showMenu
                    player.showMenu();
                }
                break;
            }
            case 5: {
                // player.next()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call next
                    player.next();
                }
                break;
            }
            case 2: {
                // player.showMediaGroupSelector()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call showMediaGroupSelector
                    player.showMediaGroupSelector();
                }
                break;
            }
            case 7: {
                // player.showPiP()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call showPiP
                    player.showPiP();
                }
                break;
            }
            case 3: {
                // player.previous()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call previous
                    player.previous();
                }
                break;
            }
            case 4: {
                // player.doPlayPause()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call doPlayPause
                    player.doPlayPause();
                }
                break;
            }
            case 1: {
                // player.goLive()
                org.ixritra.tvprovider.tvinput.VlcSession player = mPlayer;
                // player != null
                boolean playerJavaLangObjectNull = false;



                playerJavaLangObjectNull = (player) != (null);
                if (playerJavaLangObjectNull) {


                    // call goLive
                    player.goLive();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): engineInfo
        flag 1 (0x2L): progress
        flag 2 (0x4L): currentTime
        flag 3 (0x8L): title
        flag 4 (0x10L): length
        flag 5 (0x20L): currentProgramTitle
        flag 6 (0x40L): player
        flag 7 (0x80L): null
    flag mapping end*/
}
