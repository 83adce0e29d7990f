/*
 * Checks MainActivity's tab fragments: which thumbnail a guide row loads, search sort reloads and
 * result updates after the search tab's check throws, and when the More tab shows its event
 * option. setUp builds MainActivity, keeps its gv_list RecyclerView and waits until the
 * GuideAdapter has rows, so each test starts from a loaded first tab. The tests reach fragment
 * fields such as adapter, searchInput and remoteConfig directly. They replace EventManager's
 * private event field by reflection and restore it in a finally block.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import addons.CategoryFragment;
import addons.GuideAdapter;
import addons.MoreFragment;
import addons.SearchFragment;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;
import model.EventData;

/** The tabs of MainActivity: results through the bus, guide pages and thumbnails, search sort, More options. */
@RunWith(RobolectricTestRunner.class)
public class ListFixesTest {

    private MainActivity main;
    /**
     * The first tab's list; guides() reads its adapter afresh on each call.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.gv_list);
        Backend.await(() -> guides().getItemCount() > 0);
    }

    private GuideAdapter guides() {
        return (GuideAdapter) list.getAdapter();
    }

    @Test
    public void aGuideWithThreeThumbnailsShowsTheThird() {
        // Copies the first guide and keeps its first three thumbnails; the guide needs at least
        // three, or subList throws.
        HashMap guide = new HashMap(guides().getItem(0));
        List thumbnails = new ArrayList((List) guide.get("ownThumbnails")).subList(0, 3);
        guide.put("ownThumbnails", new ArrayList(thumbnails));
        // The appended row's position equals the old count, since appendItems adds after the
        // existing rows.
        int position = guides().getItemCount();
        ((CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).appendItems(Collections.singletonList(guide));
        list.scrollToPosition(position);
        // Idling lets the scroll lay the row out; without it findViewHolderForAdapterPosition
        // would find no holder.
        shadowOf(main.getMainLooper()).idle();
        SimpleDraweeView image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_thumbnail);
        // The controller's string form includes the URL it loads, so index 2, the third thumbnail,
        // must be the one shown.
        assertTrue(String.valueOf(image.getController()).contains(String.valueOf(((Map) thumbnails.get(2)).get("ownUrl"))));
    }

    @Test
    public void searchTabStoppedAtTheCheckStillReloadsOnASortChoiceAndTakesResults() throws Exception {
        try {
            main.findViewById(R.id.tab_search).performClick();
            // Reached only if the tab opens without the expected exception.
            fail("the integrity check passed");
        } catch (RuntimeException expected) {
            assertEquals("It is not you!", expected.getMessage());
        }
        // The check throws at the end of onCreateView: the fragment keeps its list and sort button.
        SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Records the count of each insert; a single insert equal to the full item count shows the
        // first page arrived once, not in pieces or twice.
        List<Integer> inserted = new ArrayList<>();
        search.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(count);
            }
        });
        Backend.await(() -> search.adapter.getItemCount() > 0);
        assertEquals("a1", firstAddon(search).get("id"));
        assertEquals(Collections.singletonList(search.adapter.getItemCount()), inserted);
        sortBy(search, 0);
        // Chosen while the first order's page is still on its way: only the new order shows.
        sortBy(search, 2);
        // Waits for a3, the later order's first add-on; rows left over from the earlier request
        // would show up as repeated ids in the loop below.
        Backend.await(() -> "a3".equals(firstAddon(search).get("id")));
        assertEquals("a3", firstAddon(search).get("id"));
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < search.adapter.getItemCount(); i++) {
            Object id = search.adapter.getItem(i).get("id");
            // Rows without an id, such as ad rows, may repeat.
            assertTrue("twice: " + id, id == null || !ids.contains(id));
            ids.add(id);
        }

        // It never reaches onStart here; started as the fragment manager would, it takes results.
        search.onStart();
        HashMap stat = new HashMap();
        stat.put("download", 1);
        HashMap update = new HashMap();
        update.put("id", "a3");
        update.put("stat", stat);
        // Request code 500 with UPDATE_INFO for a3; the started fragment must replace a3's stat
        // map with the one sent.
        main.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", update));
        // Stopped right after the result, leaving the fragment in the state it had before onStart.
        search.onStop();
        assertEquals(stat, firstAddon(search).get("stat"));
    }

    private static void sortBy(SearchFragment search, int option) {
        // Taps the sort button, found through the search input's root view, and picks the given
        // row in the latest dialog's list.
        search.searchInput.getRootView().findViewById(R.id.btn_right).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(option);
    }

    /** The first add-on row, ad rows left out. */
    private static HashMap firstAddon(SearchFragment search) {
        for (int i = 0; i < search.adapter.getItemCount(); i++) {
            if (!search.adapter.getItem(i).containsKey("ADS")) {
                return search.adapter.getItem(i);
            }
        }
        return new HashMap();
    }

    @Test
    public void moreTabShowsTheEventOptionOnlyWhileTheEventRuns() throws Exception {
        main.findViewById(R.id.tab_more).performClick();
        MoreFragment more = (MoreFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The event check runs with remote config, as on a phone with Play services.
        more.remoteConfig = FirebaseRemoteConfig.getInstance();
        View option = main.findViewById(R.id.option_event);
        Field field = eventField();
        // Saved so that later tests see EventManager's event as it was.
        Object previous = field.get(EventManager.getInstance());
        try {
            EventData ended = serverEvent();
            // endTime is in seconds: the current millis divided by 1000, minus 60, puts the end
            // one minute in the past, so the option must hide.
            ended.endTime = (int) (System.currentTimeMillis() / 1000) - 60;
            field.set(EventManager.getInstance(), ended);
            more.updateViews();
            assertEquals(View.GONE, option.getVisibility());

            // The server's event unchanged makes the option visible, with its title.
            field.set(EventManager.getInstance(), serverEvent());
            more.updateViews();
            assertEquals(View.VISIBLE, option.getVisibility());
            assertEquals("Summer invite event", ((TextView) option.findViewById(R.id.option_event_title)).getText().toString());
        } finally {
            field.set(EventManager.getInstance(), previous);
        }
    }

    /** The event as remote config hands it on (key "event"), and EventManager's field that holds it. */
    static EventData serverEvent() throws Exception {
        // Backend.start is called again for its URL; the \A delimiter makes next() return the
        // whole body, and the event, stored as a JSON string under data.event, is parsed a second
        // time by Gson.
        String config = new Scanner(new URL(Backend.start() + "/config").openStream(), "UTF-8").useDelimiter("\\A").next();
        return new Gson().fromJson(new JSONObject(config).getJSONObject("data").getString("event"), EventData.class);
    }

    /**
     * Made accessible so the test can get and set it on the singleton.
     */
    static Field eventField() throws Exception {
        Field field = EventManager.class.getDeclaredField("event");
        field.setAccessible(true);
        return field;
    }
}
