/*
 * Checks channel search. Three playlist items, each with one category, are added to the engine,
 * and searchChannels must match on name text and, when one is given, on category. The test then
 * opens the search form and checks its labels, that its parts are shown, and their layout order.
 */
package org.ixritra.tvapp.main;

import static org.junit.Assert.assertEquals;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.EngineApiTest;
import org.ixritra.tvapp.model.Channel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelSearchTest {
    @Test
    public void localSearchFindsChannelsByNameWithinACategory() throws Exception {
        EngineStartTest.provideEngineService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineStartTest.idleUntil(() -> EngineApi.getInstance().isRunning());
        // Each item's category also ends its URL, so the three URLs differ. Two of the names
        // contain "News" and one does not.
        for(String[] item: new String[][] {{"City News", "informational"}, {"Sport News", "sport"}, {"Cartoons", "kids"}}) {
            EngineApiTest.<Integer>await(cb -> EngineApi.getInstance().addPlaylistItem("video_url", "http://127.0.0.1:1/" + item[1],
                    item[0], "tv", new String[] {item[1]}, null, null, 1, cb));
        }

        // A null category searches every category: both News channels match the lower-case "news",
        // so 2 are expected.
        List<Channel> news = EngineApiTest.await(cb -> activity.getChannelDataManager().searchChannels("news", null, cb));
        // Narrowed to "sport", only Sport News remains.
        List<Channel> sportNews = EngineApiTest.await(cb -> activity.getChannelDataManager().searchChannels("news", "sport", cb));

        assertEquals(2, news.size());
        assertEquals(1, sportNews.size());
        assertEquals("Sport News", sportNews.get(0).getDisplayName());

        // the search form: the editor and the type buttons, with their words, in a row
        activity.showSearch(true, false, false, false);
        // Idling lets the form lay out before its views are measured below.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.TextView local = activity.findViewById(org.ixritra.tvapp.R.id.search_type_local);
        android.widget.TextView sources = activity.findViewById(org.ixritra.tvapp.R.id.search_type_channel_sources);
        android.view.View editor = activity.findViewById(org.ixritra.tvapp.R.id.search_text_editor);
        assertEquals("Your channels", local.getText().toString());
        assertEquals("Channel sources", sources.getText().toString());
        org.junit.Assert.assertTrue(editor.isShown() && local.isShown() && sources.isShown());
        android.view.View submit = activity.findViewById(org.ixritra.tvapp.R.id.search_button_submit);
        // The submit button must have a laid-out size and be able to take focus.
        org.junit.Assert.assertTrue(submit.getWidth() > 0 && submit.getHeight() > 0 && submit.isFocusable());
        // The editor's bottom is at or above the top of the type buttons' row, and "Your channels"
        // ends where "Channel sources" starts or before.
        org.junit.Assert.assertTrue(editor.getBottom() <= ((android.view.View) local.getParent()).getTop() && local.getRight() <= sources.getLeft());
        // The editor's container, two levels up, starts at or below the bottom of the time title.
        org.junit.Assert.assertTrue(((android.view.View) editor.getParent().getParent()).getTop() >= activity.findViewById(org.ixritra.tvapp.R.id.time_title).getBottom());
    }
}
