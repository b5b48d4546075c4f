/*
 * Checks the program guide end to end. An M3U playlist whose url-tvg header points to a generated
 * XMLTV file is imported. The test then reads the channel's EPG events, opens the guide screen,
 * moves between programme cells with D-pad key events and schedules recordings from them. The
 * public static helpers programme, guide and importGuide build those files, and importGuide
 * returns only once the tuner holds the one imported channel. Times are kept in epoch seconds and
 * turned into milliseconds where Date or the data manager needs them.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.dvr.DvrDbHelper;
import org.ixritra.tvapp.dvr.dialogs.ScheduleSeriesDialog;
import org.ixritra.tvapp.model.Channel;
import org.ixritra.tvapp.model.Program;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ProgramGuideTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * XMLTV timestamps are local-time digits followed by a numeric zone offset. Locale.US keeps
     * the digits ASCII. SimpleDateFormat is not thread-safe, and this instance is shared.
     */
    private static final SimpleDateFormat XMLTV = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);

    /**
     * A programme of channel One, in XMLTV, with its xmltv_ns episode number when one is given.
     */
    public static String programme(long start, long stop, String title, String episode) {
        // start and stop are epoch seconds, multiplied by 1000 for Date; for example, start 1800
        // formats the instant 1800000 ms. Title and episode are inserted without escaping, so they
        // must not contain XML markup.
        return "<programme channel=\"one.tv\" start=\"" + XMLTV.format(new Date(start * 1000)) + "\" stop=\""
                + XMLTV.format(new Date(stop * 1000)) + "\"><title>" + title + "</title>"
                + (episode == null ? "" : "<episode-num system=\"xmltv_ns\">" + episode + "</episode-num>") + "</programme>";
    }

    /**
     * An XMLTV guide of channel One with the given programmes.
     */
    public static File guide(TemporaryFolder folder, String programmes) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so guide can run only once
        // per folder, which means once per test.
        File guide = folder.newFile("guide.xml");
        Files.write(guide.toPath(), ("<tv><channel id=\"one.tv\"><display-name>One</display-name></channel>" + programmes + "</tv>")
                .getBytes(StandardCharsets.UTF_8));
        return guide;
    }

    /**
     * Imports a playlist of channel One, playing the link, with a guide of the given programmes.
     */
    public static void importGuide(TemporaryFolder folder, MainActivity activity, String programmes, String link) throws Exception {
        // The same one-file rule holds here, and importGuide also calls guide, so it can be used
        // only once per test.
        File m3u = folder.newFile("list.m3u");
        // The url-tvg header points at the guide's local path, and tvg-id matches the XMLTV
        // channel id one.tv, which ties the programmes to this channel.
        Files.write(m3u.toPath(), ("#EXTM3U url-tvg=\"" + guide(folder, programmes).getPath() + "\"\n#EXTINF:-1 tvg-id=\"one.tv\",One\n" + link + "\n")
                .getBytes(StandardCharsets.UTF_8));
        EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addExternalPlaylist("content", "tv", "Mine", null,
                m3u.getPath(), null, null, 24, false, cb));
        EngineStartTest.idleUntil(() -> activity.getChannelTuner().getChannelCount() == 1);
    }

    @Test
    public void guideOfAnImportedPlaylistGivesTheChannelsCurrentProgram() throws Exception {
        // Programme times below are offsets from this value. The first programme runs from an hour
        // ago to ten minutes ahead, so it is the one airing now.
        long now = System.currentTimeMillis() / 1000;
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // the current programme began before the guide's first half hour, so it is the row's first cell
        importGuide(folder, activity, programme(now - 3600, now + 600, "Morning show", null)
                + programme(now + 600, now + 1800, "Evening news", null) + programme(now + 1800, now + 3600, "Kestrel Highlights", "0.7."),
                "http://127.0.0.1:1/one.ts");

        Channel channel = activity.getChannelTuner().getChannels().get(0);
        // Events are asked for from now*1000 ms. The first one returned is the current programme,
        // even though it began an hour before the query time.
        List<Program> programs = EngineApiTest.await(cb -> activity.getChannelDataManager().getEpgEvents(channel, now * 1000, cb));
        assertEquals("Morning show", programs.get(0).getTitle());
        // programme() takes seconds and the event reports milliseconds, so a start of now-3600 s
        // comes back as (now-3600)*1000.
        assertEquals((now - 3600) * 1000, programs.get(0).getStartTimeUtcMillis());

        // the guide screen shows the channel's row with it
        activity.showEpgFragment();
        // shows walks the whole guide view tree, so this waits until a visible cell carries the
        // title.
        EngineStartTest.idleUntil(() -> shows(activity.findViewById(R.id.epg_container), "Morning show"));

        // D-pad right selects the next programme, and OK on it schedules its recording
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets one second of main-looper time pass before the key presses are sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Focus starts on the current programme, so one step right reaches Evening news.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        EngineStartTest.idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.program_x_scheduled, "Evening news")));

        // the time ruler and the description line start where the programme cells do
        View guide = activity.findViewById(R.id.epg_container);
        // left compares absolute screen x positions, so views in different containers can be
        // compared.
        assertEquals(left(guide.findViewById(R.id.row_programs_recycler)), left(guide.findViewById(R.id.time_recycler)));
        assertEquals(left(guide.findViewById(R.id.row_programs_recycler)), left(guide.findViewById(R.id.desc)));

        // a series episode: its title has no stray separator, and OK offers all episodes or this one
        assertEquals("Kestrel Highlights S1 E8", org.ixritra.tvapp.EPGEvent.fromProgram(programs.get(2)).getSpannableTitle(activity).toString());
        // One more step right, from Evening news to Kestrel Highlights.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The dialog is searched for among the child fragments of each top-level fragment, one
        // level deep only.
        java.util.function.Supplier<java.util.Optional<androidx.fragment.app.Fragment>> seriesDialog = () -> activity.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream()).filter(f -> f instanceof ScheduleSeriesDialog).findFirst();
        EngineStartTest.idleUntil(() -> seriesDialog.get().isPresent());
        View dialog = seriesDialog.get().get().requireView();
        assertTrue(dialog.findViewById(R.id.all).isFocusable() && shows(dialog.findViewById(R.id.all), "Kestrel Highlights"));
        assertTrue(dialog.findViewById(R.id.one).isFocusable() && shows(dialog.findViewById(R.id.one), activity.getString(R.string.schedule_series_one)));
        dialog.findViewById(R.id.one).performClick();
        // Waits until exactly one series item is stored after choosing this episode.
        EngineStartTest.idleUntil(() -> DvrDbHelper.getScheduledSeriesItems().size() == 1);
    }

    /**
     * Sends a key down and then a key up, then idles the main looper so work posted by the key
     * runs before the next press.
     */
    private static void press(MainActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the left edge in screen coordinates, not relative to the parent.
     */
    private static int left(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    /**
     * Depth-first search for a visible TextView whose text equals text. contentEquals compares
     * characters, so spanned text matches too. isShown also requires every ancestor to be visible.
     * A null view is not an instance of either type, so it yields false.
     */
    public static boolean shows(View view, String text) {
        if(view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if(shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
