/*
 * Tests the engine API client against an engine run in-process from a temporary folder on its own
 * port. Each test gets a fresh engine and a client whose state is set with that engine's port and
 * access token. await and first turn callback and Observable calls into blocking returns by
 * pumping the main looper until an answer lands, and they raise an error as an AssertionError
 * carrying its message. The tests add, mark, search and delete channels, import an M3U playlist
 * with an XMLTV guide and resync it, manage search providers, and check that purchase validation
 * is refused.
 */
package org.ixritra.sdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.ixritra.enginestub.EngineStub;
import org.ixritra.sdk.IxriTra;
import org.ixritra.sdk.RemoteAddress;
import org.ixritra.sdk.api.response.ValidateInAppPurchaseResponse;
import org.ixritra.sdk.controller.api.response.EpgProgram;
import org.ixritra.sdk.controller.api.response.ExternalPlaylistsResponse;
import org.ixritra.sdk.controller.api.response.Playlist;
import org.ixritra.sdk.controller.api.response.PlaylistItem;
import org.ixritra.sdk.controller.api.response.SearchProvidersResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EngineApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EngineStub engine;
    private EngineApi api;

    /**
     * Runs a callback call and waits for its answer, letting the main thread deliver it.
     */
    public static <T> T await(java.util.function.Consumer<Callback<T>> call) throws InterruptedException {
        // Slot 0 holds the result and slot 1 the outcome; slot 1 stays null until a callback
        // fires, which is what the wait loop checks.
        final Object[] answer = new Object[2];
        call.accept(new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                answer[0] = result;
                answer[1] = "ok";
            }

            @Override
            public void onError(String err) {
                answer[1] = "error: " + err;
            }
        });
        // Gives up after 500 rounds of idling plus a 10 ms sleep, roughly five seconds; answers
        // come on the main thread, which runs only when the test idles it.
        for(int i = 0; i < 500 && answer[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout leaves slot 1 null, and AssertionError then carries the message "null".
        if(!"ok".equals(answer[1])) {
            throw new AssertionError(answer[1]);
        }
        @SuppressWarnings("unchecked") T result = (T) answer[0];
        return result;
    }

    /**
     * Waits for an Observable's first item, which the engine calls deliver on the main thread.
     */
    public static <T> T first(io.reactivex.rxjava3.core.Observable<T> observable) throws InterruptedException {
        // A stream error becomes onError with the throwable's message, so it surfaces as an
        // AssertionError reading "error: ...".
        return await(cb -> observable.subscribe(cb::onSuccess, e -> cb.onError(e.getMessage())));
    }

    @Before
    public void setUp() throws Exception {
        IxriTra.initialize(RuntimeEnvironment.getApplication());
        engine = new EngineStub(folder.newFolder("engine"), 0);
        engine.start();
        api = EngineApi.create(new RemoteAddress("127.0.0.1", engine.getPort()));
        // Marks the client as started on the engine's port with its access token; the remote
        // client in the first test skips this step and so sends no token.
        api.setState(true, engine.getPort(), engine.getAccessToken());
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void remoteEngineAnswersItsVersionAndTokenCheckAloneWithoutTheToken() throws Exception {
        EngineApi remote = EngineApi.create(new RemoteAddress("127.0.0.1", engine.getPort()));
        try {
            // A refused call makes first throw an AssertionError with the engine's error text,
            // which the catch below inspects.
            first(remote.getServerParamsRx());
            throw new AssertionError("a call without the token is refused");
        }
        catch(AssertionError expected) {
            assertTrue(expected.getMessage().contains("access token"));
        }
        // The version and token checks answer even though the client holds no token.
        assertTrue(first(remote.getVersion()).code >= 3020300);
        assertTrue(first(remote.checkAccessToken(engine.getAccessToken())));
        assertFalse(first(remote.checkAccessToken("guess")));
    }

    @Test
    public void addedChannelIsFoundAndMarked() throws Exception {
        // Adds a direct-URL channel in the informational category; the callback returns its id.
        int id = await(cb -> api.addPlaylistItem("video_url", "http://127.0.0.1:1/news.ts", "City News", "tv",
                new String[] {"informational"}, null, null, 1, cb));
        // The two Completables run in order, and just(true) gives first an item to wait for,
        // because a Completable emits none.
        first(api.playlistItemSetFavorite(true, id, true).andThen(api.playlistItemSetLocked(true, id, true))
                .andThen(io.reactivex.rxjava3.core.Observable.just(true)));

        Playlist found = await(cb -> api.searchPlaylist("news", "informational", null, null, cb));
        PlaylistItem item = found.playlist[0];
        assertEquals("direct", item.transport_type);
        assertTrue(item.is_favorite && item.locked);
        // The same text searched in another category finds nothing.
        assertEquals(0, EngineApiTest.<Playlist>await(cb -> api.searchPlaylist("news", "sport", null, null, cb)).playlist.length);

        EngineApiTest.<String>await(cb -> api.playlistDeleteItem(id, cb));
        assertEquals(0, (int) EngineApiTest.<Integer>await(cb -> api.getPlaylistSize(cb)));
    }

    @Test
    public void importedPlaylistBringsItsChannelsAndGuide() throws Exception {
        // Guide times are in seconds: the programme runs from ten minutes before now to ten
        // minutes after, so it overlaps the one-hour query window that starts now.
        long now = System.currentTimeMillis() / 1000;
        // XMLTV's timestamp form: fourteen digits of time, then a numeric zone offset.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US);
        File guide = write("guide.xml", "<tv><channel id=\"one.tv\"><display-name>One</display-name></channel>"
                + "<programme channel=\"one.tv\" start=\"" + f.format(new java.util.Date((now - 600) * 1000)) + "\" stop=\""
                + f.format(new java.util.Date((now + 600) * 1000)) + "\"><title>Morning show</title></programme></tv>");
        // url-tvg in the header points at the guide file; the first entry carries the guide id and
        // a group, and the second is a content link given by infohash.
        File m3u = write("list.m3u", "#EXTM3U url-tvg=\"" + guide.getPath() + "\"\n"
                + "#EXTINF:-1 tvg-id=\"one.tv\" group-title=\"News\",One\nhttp://127.0.0.1:1/one.ts\n"
                + "#EXTINF:-1,Two\nixritra:?infohash=0123456789abcdef0123456789abcdef01234567\n");

        // Parsing reports the header's guide path as the single EPG source.
        assertArrayEquals(new String[] {guide.getPath()},
                EngineApiTest.<org.ixritra.sdk.controller.api.response.ParsePlaylistResponse>await(cb -> api.parsePlaylist(null, m3u.getPath(), cb)).epg_sources);
        int playlistId = await(cb -> api.addExternalPlaylist("content", "tv", "Mine", null, m3u.getPath(), null, null, 24, false, cb));

        Playlist playlist = await(cb -> api.getPlaylistAsync(false, -1, cb));
        assertEquals(2, playlist.playlist.length);
        assertEquals("0123456789abcdef0123456789abcdef01234567", playlist.playlist[1].content_id);
        EpgProgram[] programs = await(cb -> api.getEpgProgram(playlist.playlist[0].epg_id, false, now * 1000, (now + 3600) * 1000, cb));
        assertEquals("Morning show", programs[0].title);

        // Rewrites the file without the first channel; a sync then leaves one item, which keeps
        // the id the second item had, so the surviving channel is the same record.
        Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,Two\nixritra:?infohash=0123456789abcdef0123456789abcdef01234567\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, first(api.sync(false, playlistId)).playlist.length);
        assertEquals(playlist.playlist[1].id, EngineApiTest.<Playlist>await(cb -> api.getPlaylistAsync(false, -1, cb)).playlist[0].id);
        assertEquals(1, EngineApiTest.<ExternalPlaylistsResponse>await(api::getExternalPlaylists).playlist.length);
    }

    @Test
    public void searchProvidersAreCheckedKeptAndSwitched() throws Exception {
        try {
            // An ftp address is expected to be refused, and await reports the refusal as an
            // AssertionError whose message starts with "error".
            EngineApiTest.<org.ixritra.sdk.controller.api.response.CheckSearchProviderResponse>await(cb -> api.checkSearchProvider("ftp://nowhere", null, cb));
            throw new IllegalStateException("checked");
        }
        catch(AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("error"));
        }
        int id = await(cb -> api.addSearchProvider("Films", "http://127.0.0.1:1/search", null, cb));
        // The 0 passed here is read back below as the provider's enabled value.
        EngineApiTest.<Boolean>await(cb -> api.updateSearchProvider(id, null, 0, cb));

        SearchProvidersResponse providers = await(api::getSearchProviders);
        assertEquals("Films", providers.providers[0].name);
        assertEquals(0, providers.providers[0].enabled);
    }

    @Test
    public void signInAndPurchasesStayRefused() throws Exception {
        ValidateInAppPurchaseResponse purchase = await(cb -> api.validateInAppPurchase("premium", "token", cb));
        assertTrue(purchase.status != EngineApi.STATUS_OK);
        // The raw API call is read synchronously, and the bound-device list comes back empty.
        assertTrue(api.api().listBoundDevices("token").blockingFirst().result.getDevices().isEmpty());
    }
}
