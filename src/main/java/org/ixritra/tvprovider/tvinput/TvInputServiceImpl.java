/*
 * Manages the playback and recording sessions for one TV input. resume() starts a background
 * HandlerThread, and each VlcSession is built by reflection with that thread's Handler. shutdown()
 * releases every tracked session and then quits the thread. mLock guards only the started flag,
 * the thread and the Handler; the session lists are changed without it. mHandler is null until
 * resume() runs, so a session created before then receives a null Handler.
 */
package org.ixritra.tvprovider.tvinput;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.ixritra.tvapp.TvContractUtils;
import org.ixritra.tvapp.TvInputService;
import org.ixritra.tvprovider.utils.TvContractUtilsImpl;

public class TvInputServiceImpl implements TvInputService {
    private static final String TAG = "AS/TvInputService";
    public final static String INPUT_ID = "org.ixritra.live";

    /**
     * The session class is static, so replacing it affects every later onCreateSession call in the
     * process.
     */
    public static Class<? extends VlcSession> getSessionClass() {
        return sSessionClass;
    }

    /**
     * Any class set here must declare a public (Activity, Handler) constructor, or onCreateSession
     * fails with IllegalStateException.
     */
    public static void setSessionClass(Class<? extends VlcSession> sSessionClass) {
        TvInputServiceImpl.sSessionClass = sSessionClass;
    }

    private static Class<? extends VlcSession> sSessionClass = VlcSession.class;
    private Context mContext;
    private ReentrantLock mLock;
    private boolean mStarted;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private List<VlcSession> mSessions;
    private List<TvInputService.RecordingSession> mRecordingSessions;

    public TvInputServiceImpl(Context context) {
        Log.d(TAG, "tvinput: create: inputId=" + INPUT_ID);
        mContext = context;
        mLock = new ReentrantLock();
        mStarted = false;
        mSessions = new ArrayList<>();
        mRecordingSessions = new ArrayList<>();
    }

    @Override
    public TvContractUtils getTvContractUtils() {
        return TvContractUtilsImpl.getInstance();
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        mLock.lock();
        try {
            // The started flag makes repeated resume() calls reuse the running thread instead of
            // starting another one.
            if(!mStarted) {
                mHandlerThread = new HandlerThread(getClass().getSimpleName());
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper());
                mStarted = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void shutdown() {
        Log.d(TAG, "tvinput: shutdown");
        // Sessions are released first, while the Handler thread they were given is still running.
        for(VlcSession session : mSessions) {
            session.onRelease(true);
        }
        mSessions.clear();

        for(TvInputService.RecordingSession session : mRecordingSessions) {
            session.onRelease();
        }
        mRecordingSessions.clear();

        mLock.lock();
        try {
            // When resume() never ran, only the session lists are cleared and no thread is
            // touched.
            if(mStarted) {
                mHandlerThread.quit();
                mHandlerThread = null;
                mHandler = null;
                mStarted = false;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onKeyPressed(KeyEvent event) {
    }

    @Override
    public final TvInputService.Session onCreateSession(Activity activity) {
        Log.d(TAG, "tvinput: create session: inputId=" + INPUT_ID);
        VlcSession session;

        try {
            // Any reflection failure is wrapped in IllegalStateException, whether the constructor
            // is missing, not accessible or throws.
            session = getSessionClass().getConstructor(Activity.class, Handler.class).newInstance(activity, mHandler);
        }
        catch (Throwable e) {
            throw new IllegalStateException("Failed to create session", e);
        }

        // The session is tracked so that shutdown() can release it.
        mSessions.add(session);

        return session;
    }

    @Override
    public TvInputService.RecordingSession onCreateRecordingSession() {
        Log.d(TAG, "onCreateRecordingSession");
        RecordingSession session = RecordingSession.newInstance(mContext);
        mRecordingSessions.add(session);
        return session;
    }
}
