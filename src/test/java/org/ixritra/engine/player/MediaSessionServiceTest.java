/*
 * Each test binds a fresh MediaSessionService in setUp and drives it. It does so either by direct
 * calls or, through command, by invoking the framework session's callback stub as a controller's
 * command would. It reads the outcome from the service's state stream or from a
 * MediaControllerCompat on the session token. Tests that need a player run with ShadowPlayerBuild.
 * Without it, the service accepts a playlist but plays nothing. setUp must run before any helper,
 * because it sets service and controller.
 */
package org.ixritra.engine.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.engine.player.state.MediaPlayerState;
import org.ixritra.sdk.IxriTra;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The media session service as its clients reach it: bound through MediaSessionService.Client and
 * driven through its media session. This build is the base app, which has no local player; the
 * player's tests run it as the player build does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionServiceTest {
    /** The player build: IxriTra.isBaseApp() answers false. */
    @Implements(IxriTra.class)
    public static class ShadowPlayerBuild {
        /**
         * Replaces IxriTra.isBaseApp only for tests that name this shadow; their Config also lists
         * IxriTra among the instrumented packages, which is what lets the shadow take effect.
         */
        @Implementation
        protected static boolean isBaseApp() {
            return false;
        }
    }

    /**
     * Three entries, each with -1 duration; the first group title holds a comma inside quotes, and
     * the tests show the title is still read as One.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Live, news\",One\n#EXTGRP:Live\nhttp://127.0.0.1:1/one.ts\n"
            + "#EXTINF:-1,Two\nhttp://127.0.0.1:1/two.ts\n"
            + "#EXTINF:-1,Three\nhttp://127.0.0.1:1/three.ts\n";

    private Application app;
    private MediaSessionService service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The engine service is provided before MediaSessionService is created.
        EngineStartTest.provideEngineService(app);
        MediaSessionService created = Robolectric.setupService(MediaSessionService.class);
        Intent intent = new Intent(app, MediaSessionService.class);
        // Maps an intent for MediaSessionService to the binder of the instance just created, so
        // the Client below connects to that instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), created.onBind(intent));
        // The callback stores the connected service in the field; the Client object itself is not
        // kept.
        new MediaSessionService.Client(app, new MediaSessionService.Client.Callback() {
            @Override
            public void onConnected(MediaSessionService connected) {
                service = connected;
            }

            @Override
            public void onDisconnected() {
            }
        }).connect();
        // onConnected arrives through the main looper, so service is null until this idle, and the
        // controller line after it depends on that.
        idle();
        controller = new MediaControllerCompat(app, service.getSessionToken());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loadPlaylist(String playlist) {
        // The playlist text goes in the "playlist" extra with default playback params; idling lets
        // the load and the first item start.
        service.loadFromIntent(new Intent().putExtra("playlist", playlist), PlaybackParams.create());
        idle();
    }

    private String title() {
        return state().getMediaItem().getTitle();
    }

    /**
     * A controller's command as the system's media session service hands it to the session:
     * Robolectric has no such service, so the test does its part.
     */
    private void command(String name, Object... args) throws Exception {
        // The service's private mediaSession field holds the compat session, whose framework
        // MediaSession keeps its callback binder stub in mCbStub.
        Field field = MediaSessionService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(service)).getMediaSession();
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        // Stub methods take the caller's package name and two ints before the command's own
        // arguments, so those three come first, with zeros for the ints.
        Object[] all = new Object[3 + args.length];
        all[0] = app.getPackageName();
        all[1] = 0;
        all[2] = 0;
        System.arraycopy(args, 0, all, 3, args.length);
        // Every public stub method with this name and argument count is invoked; a method whose
        // parameter types don't fit the arguments makes invoke throw, which fails the test.
        for(Method method: stub.getClass().getMethods()) {
            if(method.getName().equals(name) && method.getParameterCount() == all.length) {
                method.invoke(stub, all);
            }
        }
        idle();
    }

    private MediaPlayerState state() {
        // Subscribes and takes the first value, so the state stream must emit its current state at
        // once on subscription; each call makes a new subscription.
        return service.observeState().test().values().get(0);
    }

    @Test
    public void baseAppHasNoPlayer() {
        loadPlaylist(PLAYLIST);
        // Without ShadowPlayerBuild, the load is accepted but nothing plays and no playlist
        // manager exists.
        assertFalse(service.hasMedia());
        assertNull(service.getPlaylistManager());
        assertEquals(0, state().getPlaylist().getSize());
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void playlistPlaysItsItemsInTurn() throws Exception {
        loadPlaylist(PLAYLIST);
        assertEquals("One", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals(0, controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_PLAY);

        // The first argument to next, playIndex and seekTo is 1 in each call of this test;
        // remoteTargetsNeedAKnownDevice shows that 2 and 3 leave playback alone.
        service.next(1);
        idle();
        assertEquals("Two", title());
        // playIndex counts from zero, so index 2 is the third entry, Three.
        service.playIndex(1, 2);
        idle();
        assertEquals("Three", title());
        long actions = controller.getPlaybackState().getActions();
        // On the last item the skip-to-next action is withdrawn, while skip-to-previous stays.
        assertEquals(0, actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0);

        // near the start, previous goes to the item before; later it starts the item again
        command("onPrevious");
        assertEquals("Two", title());
        // 7000 ms into Two counts as later than the start, so previous restarts Two and the time
        // falls back under 5000 ms.
        service.seekTo(1, 7000);
        command("onPrevious");
        assertEquals("Two", title());
        assertTrue(service.getTime() < 5000);
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void transportControlsDriveThePlayer() throws Exception {
        loadPlaylist(PLAYLIST);

        command("onPause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        command("onPlay");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        command("onSeekTo", 60000L);
        command("onSetPlaybackSpeed", 2f);
        // Each custom action carries its number or flag under the "value" key, built by value and
        // flag below.
        command("onCustomAction", MediaSessionCallback.ACTION_SET_VOLUME, value(40));
        command("onCustomAction", MediaSessionCallback.ACTION_MUTE, flag(true));
        command("onCustomAction", MediaSessionCallback.ACTION_SET_AUDIO_TRACK, value(2));
        command("onCustomAction", MediaSessionCallback.ACTION_SET_SPU_TRACK, value(3));
        command("onCustomAction", MediaSessionCallback.ACTION_SET_AUDIO_DELAY, value(500));
        command("onCustomAction", MediaSessionCallback.ACTION_SET_SPU_DELAY, value(-500));
        MediaPlayerState state = state();
        // The time is at least the sought 60000 ms, since playback may go on after the seek.
        assertTrue(state.getTime() >= 60000);
        assertEquals(2f, state.getRate(), 0f);
        assertEquals(40, state.getVolume());
        assertTrue(state.isMuted());
        assertEquals(2, state.getAudioTrack());
        assertEquals(3, state.getSpuTrack());
        assertEquals(500, state.getAudioDelay());
        assertEquals(-500, state.getSpuDelay());
        // the lock that playing takes outlasts a long play
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        command("onStop");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
    }

    private static Bundle value(int value) {
        Bundle extras = new Bundle();
        extras.putInt("value", value);
        return extras;
    }

    private static Bundle flag(boolean value) {
        Bundle extras = new Bundle();
        extras.putBoolean("value", value);
        return extras;
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void audioShowsTheMediaNotificationAndVideoTheVideoScreen() {
        loadPlaylist(PLAYLIST);
        service.switchToAudio();
        idle();
        // switchToAudio puts the service in the foreground with a notification titled after the
        // current item.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("One", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());

        service.switchToVideo();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // Switching to video starts VideoPlayerActivity and takes the service out of the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void broadcastsEndPlayback() {
        loadPlaylist(PLAYLIST);
        // stopAllPlayback is static and needs no reference to the service.
        MediaSessionService.stopAllPlayback(app);
        idle();
        assertFalse(service.isPlaying());

        service.play(1);
        idle();
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        idle();
        // Only after the video screen is built and the looper idles does the service report video
        // playing.
        assertTrue(service.isVideoPlaying());
        // closeVideoPlayer finishes the screen; playback is only seen as stopped once the screen
        // is destroyed.
        MediaSessionService.closeVideoPlayer(app);
        idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        idle();
        assertFalse(service.isPlaying());
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void stopRightAfterOpeningIsRetriedThreeTimes() {
        // (loaded while another item plays)
        loadPlaylist(PLAYLIST);
        int[] openings = new int[1];
        // Counts each state reaching STATE_BUFFERING on the player's own stream; the subscription
        // starts after the first playlist is already playing.
        service.getPlaylistManager().getPlayer().observeState().subscribe(state -> {
            if(state.playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                openings[0]++;
            }
        });
        loadPlaylist("#EXTM3U\n#EXTINF:-1,Missing\nfile:///missing.ts\n");
        // Four openings for the missing file are the first attempt and three retries.
        assertEquals(4, openings[0]);
    }

    @Test
    @Config(shadows = ShadowPlayerBuild.class, instrumentedPackages = "org.ixritra.sdk.IxriTra")
    public void remoteTargetsNeedAKnownDevice() {
        loadPlaylist(PLAYLIST);
        // Targets 2 and 3 name no known device, so these calls change neither the playing state
        // nor the current item.
        service.pause(2);
        service.pause(3);
        service.next(2);
        service.next(3);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("One", title());
    }
}
