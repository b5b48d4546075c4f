/*
 * Tracks one automatic source-switching attempt as a small state machine and turns its state into
 * messages for display. start enters searching, startNextSource moves to starting a source and
 * counts it, and finish or an error ends the attempt and clears the session id. Errors tagged with
 * a session id apply only to the session still in progress, so reports about an earlier attempt
 * are dropped. reset returns everything to idle.
 */
package org.ixritra.tvprovider.model;

import android.content.Context;
import android.text.TextUtils;

import org.ixritra.engine.R;

public class MediaGroupSwitchSession {
    private static final String TAG = "AS/MGSession";

    private static final int STATE_IDLE = 0;
    private static final int STATE_SEARCHING = 1;
    private static final int STATE_STARTING_SOURCE = 2;
    private static final int STATE_FINISHED = 3;
    private static final int STATE_FAILED = 4;

    private Context mContext;
    private String mSessionId;
    /**
     * Starts as STATE_IDLE, since an unassigned int field is zero.
     */
    private int mState;
    private String mError;
    /**
     * Only reset clears this, so numbering carries across start calls; the first startNextSource
     * after a reset shows source 1.
     */
    private int mSourceNumber;

    public MediaGroupSwitchSession(Context context) {
        mContext = context;
    }

    public void reset() {
        mSessionId = null;
        mState = STATE_IDLE;
        mError = null;
        mSourceNumber = 0;
    }

    public boolean isActive() {
        return mState == STATE_SEARCHING || mState == STATE_STARTING_SOURCE;
    }

    public boolean isFailed() {
        return mState == STATE_FAILED;
    }

    public boolean isFinished() {
        return mState == STATE_FINISHED;
    }

    public boolean isStartingSource() {
        return mState == STATE_STARTING_SOURCE;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void start(String sessionId) {
        mSessionId = sessionId;
        mState = STATE_SEARCHING;
        mError = null;
    }

    public void startNextSource() {
        mState = STATE_STARTING_SOURCE;
        mSourceNumber++;
    }

    public void finish() {
        mState = STATE_FINISHED;
        mSessionId = null;
        mError = null;
    }

    public void mediaFailed() {
        error(mContext.getString(R.string.search_session_unavailable));
    }

    public void error(String errorMessage) {
        error(null, errorMessage);
    }

    public void error(String sessionId, String errorMessage) {
        // An error with a null id always fails the session. After finish or an earlier error the
        // stored id is null, so any tagged error is then ignored.
        if(sessionId != null && !TextUtils.equals(sessionId, mSessionId)) {
            return;
        }
        mState = STATE_FAILED;
        mError = errorMessage;
        mSessionId = null;
    }

    public void noMoreMedia(String sessionId) {
        error(sessionId, mContext.getString(R.string.search_session_failed));
    }

    public String getPrimaryMessage() {
        if(isActive()) {
            return mContext.getString(R.string.searching_for_available_sources_etc);
        }
        else {
            // Outside an active attempt this is the last error message, or null after finish or
            // reset.
            return mError;
        }
    }

    public String getSecondaryMessage() {
        if(isActive()) {
            switch (mState) {
                case STATE_SEARCHING:
                    return mContext.getString(R.string.finding_source_etc);
                case STATE_STARTING_SOURCE:
                    return mContext.getString(R.string.staring_source, mSourceNumber);
            }
        }
        return null;
    }

    public boolean hasMessage() {
        return isActive() || isFailed();
    }
}
