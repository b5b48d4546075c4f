/*
 * Plays a recorded program through a time-shift session from the application's TV input service,
 * taking the program URI, start time and restart flag from the launching intent. While it plays, a
 * repeating handler task reads the session's playback position once a second and keeps the
 * furthest value seen; the playback-finished listener does the same. When the user goes back or
 * the activity is destroyed, finishPlaying releases the session and stores that furthest position
 * in the DVR database. A flag makes sure that release and write happen once. Opening the player
 * also tells DvrPresenter that the DVR list data has changed.
 */
package org.ixritra.tvapp.dvr;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.ixritra.tvapp.R;
import org.ixritra.tvapp.TvApplication;
import org.ixritra.tvapp.TvInputService;

public class ActivityTimeShiftPlayer extends AppCompatActivity {

    /**
     * Polling period in milliseconds for reading the session's playback position.
     */
    private final static int PLAYBACK_GET_INTERVAL = 1000;


    private SurfaceView surface;
    private TvInputService.Session session;
    private Uri uri;
    private boolean restart;
    private long startTime;
    /**
     * Furthest playback position reached, seeded with the start time; Math.max keeps it from
     * moving back, so a start of 60000 stays 60000 even if the session later reports 30000.
     */
    private long newPlaybackTime;
    /**
     * Set by the first finishPlaying call, so the second call from onBackPressed or onDestroy
     * neither releases the session again nor writes again.
     */
    private boolean isFinished;
    private Handler handler;


    /**
     * Each run folds in the current position and reschedules itself 1000 ms later; the loop only
     * stops when onDestroy removes the callback.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            newPlaybackTime = Math.max(newPlaybackTime, session.getPlaybackTime());
            handler.postDelayed(runnable, PLAYBACK_GET_INTERVAL);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // need update Dvr List Screen
        DvrPresenter.getInstance().notifyDataChanged();

        setContentView(R.layout.activity_time_shift_player);

        surface = findViewById(R.id.surface);

        unpackArgs(getIntent().getExtras());

        session = TvApplication.getInstance().getTvInputService().onCreateSession(this);
        // The parent is cast to FrameLayout, so the layout must place the surface directly inside
        // a FrameLayout.
        session.onSetSurface(surface, (FrameLayout) surface.getParent());

        session.setPlaybackFinishedListener(new TvInputService.Session.OnPlaybackFinishedListener() {
            @Override
            public void onPlaybackFinished() {
                newPlaybackTime =Math.max(newPlaybackTime, session.getPlaybackTime());
            }
        });

        // Without a URI there is nothing to play, so the activity leaves through onBackPressed,
        // which also runs finishPlaying.
        if (uri == null) {
            onBackPressed();
            return;
        }

        // A restart plays from the beginning; otherwise playback resumes at the saved startTime.
        if (restart) {
            session.onTimeShiftPlay(uri);
        } else {
            session.onTimeShiftPlay(uri, startTime);
        }

        // The handler is only created once playback has started, so on the missing-URI path it
        // stays null, which onDestroy checks for.
        handler = new Handler();
        handler.post(runnable);
    }

    private void unpackArgs(Bundle extras) {
        if (extras == null) {
            return;
        }

        uri = extras.getParcelable("arg_recorder_program_uri");
        // A missing start time becomes 0 and a missing restart flag becomes false.
        startTime = extras.getLong("arg_recorder_program_start_time", 0);
        restart = extras.getBoolean("arg_recorder_program_restart", false);

        // init playback time
        newPlaybackTime = startTime;
    }

    @Override
    public void onBackPressed() {
        finishPlaying();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void finishPlaying() {
        if (isFinished) return;
        isFinished = true;
        // release session and update db
        session.onRelease(true);
        DvrDbHelper.updatePlaybackTime(uri, newPlaybackTime);
    }

    @Override
    protected void onDestroy() {
        // Runs finishPlaying before stopping the poll loop; if back was already pressed, the
        // isFinished flag turns this call into a no-op.
        finishPlaying();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }
}
