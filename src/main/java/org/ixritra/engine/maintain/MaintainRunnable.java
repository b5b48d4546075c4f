/*
 * Runs one maintenance pass on whatever thread executes it. It uses the manager given to the
 * constructor, or else the current PlaybackManager instance, and asks the application singleton to
 * run its internal maintenance with that manager. The completion callback runs after the pass, and
 * also when no manager or application was found.
 */
package org.ixritra.engine.maintain;

import android.content.Context;

import org.ixritra.engine.IxriTraEngineBaseApplication;
import org.ixritra.engine.IxriTraManagerImpl;
import org.ixritra.engine.PlaybackManager;
import org.ixritra.sdk.utils.Logger;

/**
 * One maintenance pass: the engine side's internal maintenance (purchase checks), run with the
 * given manager or, without one, the connected playback manager.
 */
public class MaintainRunnable implements Runnable {
    private static final String TAG = "AS/Maintain";

    private final Context mContext;
    private final IxriTraManagerImpl mManager;
    private final String mReason;
    private final Runnable mOnDone;

    public MaintainRunnable(Context context, IxriTraManagerImpl manager, String reason, Runnable onDone) {
        mContext = context;
        mManager = manager;
        mReason = reason;
        mOnDone = onDone;
    }

    @Override
    public void run() {
        IxriTraManagerImpl manager = mManager != null ? mManager : PlaybackManager.getInstance();
        IxriTraEngineBaseApplication app = IxriTraEngineBaseApplication.getInstance();
        Logger.v(TAG, "run: reason=" + mReason + " connected=" + (manager != null));
        // The pass is skipped when either the manager or the application is missing, but mOnDone
        // below still runs.
        if(app != null && manager != null) {
            app.doInternalMaintain(manager, false);
        }
        if(mOnDone != null) {
            mOnDone.run();
        }
    }
}
