/*
 * Robolectric tests that open ResolverActivity with a content or playlist intent and drive its
 * menus as a user would. Each test builds its intent and opens the activity through open, which
 * also drains the main looper. It then reads row labels and clicks rows through the adapter
 * helpers. Last, it checks what the activity ended with: its result code and result intent, a
 * started activity, or shared state such as the handoff token and the playlist manager.
 * installPlayer registers an external video player with the shadow package manager, so the chooser
 * has an app to list.
 */
package org.ixritra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.SelectedPlayer;
import org.ixritra.sdk.controller.api.TransportFileDescriptor;
import org.ixritra.sdk.utils.DeviceFeatures;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import org.ixritra.engine.helpers.M3uPlaylistManager;
import org.ixritra.engine.helpers.TransportDescriptorHandoff;
import org.ixritra.engine.model.M3uPlaylistItem;
import org.ixritra.engine.model.M3uPlaylistTag;
import org.ixritra.sdk.model.PlaybackHistoryItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResolverActivityTest {
    /**
     * Every content intent here points at this address, and the TV test checks that the same
     * string comes back through the handoff.
     */
    private static final String URL = "http://127.0.0.1:9/film.mp4";

    /** A player app that plays video, as the package manager knows it. */
    public static void installPlayer() {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        // The filter matches the content intents built below: ACTION_VIEW on an http URL with a
        // video type, since contentIntent declares "video/mp4".
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        // addDataType throws a checked exception for a malformed type; the type here is a
        // constant, so the exception is rethrown unchecked rather than declared.
        try {
            filter.addDataType("video/*");
        }
        catch(IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        // The activity must be known to the package manager before a filter can be attached to it;
        // the IfNotPresent form lets this run more than once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    @Before
    public void forgetTheDevicesFeatures() {
        // Clears what DeviceFeatures holds before each test, so a feature one test sets, such as
        // leanback, does not carry into the next.
        DeviceFeatures.reset();
    }

    /**
     * isLive goes straight into the builder; the tests pass 0 for ordinary content and 1 for live
     * content, which makes the "Other players" row a premium offer.
     */
    private static Intent contentIntent(int isLive) {
        TransportFileDescriptor descriptor = TransportFileDescriptor.fromJson("{\"url\":\"" + URL + "\",\"transportType\":\"direct\"}");
        return new IxriTra.Resolver.IntentBuilder(descriptor, "direct", null, isLive, "video/mp4", 0, null, true).build();
    }

    private static ResolverActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the looper is then
        // idled so work posted during startup has run before the views are read.
        ActivityController<ResolverActivity> controller = Robolectric.buildActivity(ResolverActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // Each adapter item must be a ResolveItem; labels come back in adapter order, which the
        // tests compare against exact lists.
        for(int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((ResolveItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    private static void click(ListView list, String label) {
        // A missing label fails here with the labels that were present, rather than letting an
        // index of -1 reach getView.
        int position = labels(list).indexOf(label);
        assertTrue(label + " in " + labels(list), position >= 0);
        // Builds the row view with no recycled view and clicks it, so the click reaches the
        // listener the adapter sets on the row itself; the looper is idled afterwards so the
        // activity's reaction has run.
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void theTvChooserListsInstalledPlayersAndReturnsTheChosenOne() throws Exception {
        // The television qualifier and the leanback feature together make a TV device; under them
        // the test reads main_menu_list_all rather than main_menu_list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.leanback", true);
        installPlayer();
        ResolverActivity resolver = open(contentIntent(0));

        // the base app hides its own player; external players are free for this content
        ListView all = resolver.findViewById(R.id.main_menu_list_all);
        assertEquals(View.VISIBLE, resolver.findViewById(R.id.open_content_all_players).getVisibility());
        assertEquals(List.of("Other players", "Select the default player"), labels(all));

        click(all, "Other players");
        ListView players = resolver.findViewById(R.id.local_players_list);
        assertEquals(View.VISIBLE, resolver.findViewById(R.id.open_content_other_players).getVisibility());
        // The first row is expected to be the player installPlayer registered, as the id check
        // below confirms.
        click(players, labels(players).get(0));

        assertTrue(resolver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(resolver).getResultCode());
        Intent result = shadowOf(resolver).getResultIntent();
        // The selected player's id is the component in flattened package/class form.
        assertEquals("com.example.player/com.example.player.Play", SelectedPlayer.fromIntentExtra(result).getId());
        // the content goes back to this app's caller by its handoff token
        assertEquals(URL, TransportDescriptorHandoff.INSTANCE.peek(result.getStringExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR_TOKEN")).getUrl());
    }

    @Test
    public void remoteDevicesAreSoughtAndNoneIsFoundHere() {
        ResolverActivity resolver = open(contentIntent(0));
        click(resolver.findViewById(R.id.main_menu_list), "Play on another device");

        ListView devices = resolver.findViewById(R.id.remote_device_list);
        assertEquals(View.VISIBLE, resolver.findViewById(R.id.remote_device_list_container).getVisibility());
        assertEquals(View.VISIBLE, resolver.findViewById(R.id.progress).getVisibility());
        // the search ends after its 30 s with only the Ace Cast menu's entry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, resolver.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, resolver.findViewById(R.id.button_retry).getVisibility());
        assertEquals(List.of("Ace Cast"), labels(devices));
    }

    @Test
    public void downloadShareAndDefaultPlayerSettings() {
        ResolverActivity resolver = open(contentIntent(0));
        ListView menu = resolver.findViewById(R.id.main_menu_list);
        // The full menu, in order, for ordinary non-live content.
        assertEquals(List.of("Other players", "Play on another device", "Download", "Share", "Select the default player"), labels(menu));
        click(menu, "Download");
        // Download enqueues exactly one request with DownloadManager and the activity finishes
        // with result code 2.
        assertEquals(1, shadowOf((DownloadManager) resolver.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(2, shadowOf(resolver).getResultCode());

        // Each option finishes the activity, so a fresh one is opened for the next option.
        resolver = open(contentIntent(0));
        click(resolver.findViewById(R.id.main_menu_list), "Share");
        assertEquals(3, shadowOf(resolver).getResultCode());
        // Share finishes with result code 3 and also starts a system chooser.
        Intent chooser = shadowOf(resolver).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        resolver = open(contentIntent(0));
        click(resolver.findViewById(R.id.main_menu_list), "Select the default player");
        assertEquals(4, shadowOf(resolver).getResultCode());
        // Choosing the default player finishes with result code 4 and a result intent carrying the
        // settings action for the caller.
        assertEquals("org.ixritra.action.ACTION_OPEN_PLAYER_SETTINGS", shadowOf(resolver).getResultIntent().getAction());
    }

    @Test
    public void liveContentAsksPremiumForOtherPlayers() {
        installPlayer();
        // With a player installed, live content still lists "Other players" but marks it
        // premium-only through its subtitle.
        ResolverActivity resolver = open(contentIntent(1));
        ListView menu = resolver.findViewById(R.id.main_menu_list);
        ResolveItem otherPlayers = (ResolveItem) menu.getAdapter().getItem(labels(menu).indexOf("Other players"));
        assertEquals("For Premium users", otherPlayers.getSubtitle());
    }

    @Test
    public void aPlaylistOpensInTheApp() throws Exception {
        File playlist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.m3u");
        // The first entry's tags mix double and single quotes, and the second has a blank line
        // between #EXTINF and its URL. The assertions below show both are parsed: titles come
        // after the comma, tags keep line order, and 120 becomes the duration.
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.1\" group-title='Info',City News\nhttp://127.0.0.1:9/news.ts\n"
                + "#EXTINF:120,Film\n\nhttp://127.0.0.1:9/film.mp4\n");
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ResolverActivity.class)
                .putExtra("org.ixritra.EXTRA_PLAYLIST_URI", Uri.fromFile(playlist).toString());
        ResolverActivity resolver = open(intent);

        // a playlist offers external players to premium users only
        ListView menu = resolver.findViewById(R.id.main_menu_list);
        ResolveItem otherPlayers = (ResolveItem) menu.getAdapter().getItem(labels(menu).indexOf("Other players"));
        assertEquals("For Premium users", otherPlayers.getSubtitle());

        // Opening in the app loads the playlist into M3uPlaylistManager, records its URI in
        // playback history, starts the SHOW_PLAYLIST screen and finishes.
        click(menu, "Open in IxriTra");
        List<M3uPlaylistItem> items = M3uPlaylistManager.INSTANCE.getItemsState().getItems();
        assertEquals(List.of("City News", "Film"), List.of(items.get(0).getTitle(), items.get(1).getTitle()));
        assertEquals(List.of(new M3uPlaylistTag("tvg-id", "news.1"), new M3uPlaylistTag("group-title", "Info")), items.get(0).getTags());
        assertEquals(120, items.get(1).getDuration());
        assertTrue(IxriTra.getPlaybackHistoryManager().exists(M3uPlaylistManager.INSTANCE.getPlaylistUri()));
        assertEquals("org.ixritra.action.SHOW_PLAYLIST", shadowOf(resolver).getNextStartedActivity().getAction());
        assertTrue(resolver.isFinishing());
    }

    @Test
    public void theHistoryNotificationShowsItsItemsWithThePremiumPrompt() {
        // One history entry is added first, so history mode has exactly one playable row to show.
        IxriTra.getPlaybackHistoryManager().add(new PlaybackHistoryItem("Film", URL, 1L));
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ResolverActivity.class)
                .putExtra(ResolverActivity.EXTRA_MODE, ResolverActivity.MODE_HISTORY);
        ResolverActivity resolver = open(intent);

        ListView items = resolver.findViewById(R.id.playable_items_list);
        assertEquals(View.VISIBLE, items.getVisibility());
        assertEquals(List.of("Film"), labels(items));
        View banner = resolver.findViewById(R.id.premium_banner_container_local_players);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Sign in or get Premium to use this feature", ((TextView) banner.findViewById(R.id.premiumPromoText)).getText().toString());
    }
}
