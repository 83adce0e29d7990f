/*
 * Robolectric tests for the guide list in MainActivity's CategoryFragment. setUp starts Backend,
 * gives the ApiClient singleton the current Application, opens MainActivity and waits for the
 * first page of guides, keeping the RecyclerView and fragment for the tests. pullToRefresh runs
 * the same refresh a pull starts and waits until the fragment's loading flag clears. The tests
 * cover paging to the end, handing a changed guide back, refreshing, two kinds of load errors and
 * opening guides from the detail screen.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import addons.CategoryFragment;
import addons.GuideAdapter;
import data.GuideList;

/** The guide list (paging to the end, pull-to-refresh, load errors), watching a guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {

    private String url;
    private MainActivity main;
    private RecyclerView list;
    private CategoryFragment fragment;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
        // Robolectric makes a new Application for each test, so the singleton's context is set
        // again here.
        ApiClient.getInstance().setContext(MyApplication.getContext());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.gv_list);
        fragment = (CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Backend.await(() -> guides().getItemCount() > 0);
    }

    private GuideAdapter guides() {
        return (GuideAdapter) list.getAdapter();
    }

    /** What a pull on the list starts: the listener the fragment gave the SwipeRefreshLayout, after its one-second wait. */
    private void pullToRefresh() throws Exception {
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read through reflection, which depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.await(() -> !fragment.loading);
    }

    @Test
    public void pagingStopsAtTheEndTheGuideScreenGetsEveryPageAndRefreshStartsAgainFromTheFirstPage() throws Exception {
        Object first = guides().getItem(0).get("id");
        // Each scroll to the last item triggers loading the next page; at most five rounds are
        // allowed, and the loop stops early once the end is reached.
        for (int i = 0; i < 5 && !fragment.endReached; i++) {
            list.scrollToPosition(guides().getItemCount() - 1);
            Backend.await(() -> !fragment.loading);
        }
        assertTrue(fragment.endReached);
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < guides().getItemCount(); i++) {
            ids.add(guides().getItem(i).get("id"));
        }
        // Seven items and seven distinct ids mean the pages added no duplicates; after the refresh
        // below the first page alone holds five of them.
        assertEquals(7, ids.size());
        assertEquals(7, guides().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.txt_empty).getVisibility());

        list.scrollToPosition(0);
        shadowOf(main.getMainLooper()).idle();
        ((View) list.getChildAt(0).findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The detail screen gets all seven loaded guides and a shorter list of four more guides.
        assertEquals(7, ((GuideList) started.getSerializableExtra("ALL_GUIDES")).getItems().size());
        assertEquals(4, ((GuideList) started.getSerializableExtra("MORE_GUIDES")).getItems().size());
        HashMap update = new HashMap((HashMap) started.getSerializableExtra("EXTRA_INFO"));
        update.put("bookmarked", true);
        // The returned UPDATE_INFO map, a copy with bookmarked set to true, must be written back
        // into the first list item.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", update));
        assertEquals(true, guides().getItem(0).get("bookmarked"));

        pullToRefresh();
        assertEquals(5, guides().getItemCount());
        // The refresh drops the extra pages and loads only the first again, so there are five
        // items, the same first id, and endReached cleared.
        assertEquals(first, guides().getItem(0).get("id"));
        assertFalse(fragment.endReached);
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh)).isRefreshing());
    }

    @Test
    public void anUnreachableServerAndTheErrorEnvelopeToastAndLeaveTheListEmpty() throws Exception {
        try {
            // Two cases: port 1 on localhost cannot be reached and gives the "Loading..." toast,
            // and path /9 makes the server send an error envelope whose message is shown.
            for (String[] c : new String[][]{{"http://127.0.0.1:1", "Loading..."}, {url + "/9", "Not found GET /9/guides"}}) {
                ShadowToast.reset();
                // The catalog base URL is read from NETWORK_PREF, so changing it there redirects
                // the next load.
                main.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_CATALOG_URL", c[0]).commit();
                pullToRefresh();
                Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
                assertEquals(0, guides().getItemCount());
                assertFalse(fragment.progressDialog.isShowing());
            }
        } finally {
            // Backend is started again whether or not an assertion failed.
            Backend.start();
        }
    }

    @Test
    public void aTappedGuidePlaysItsVideoAndAMoreGuideTapOpensThatGuide() throws Exception {
        ((View) list.getChildAt(0).findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        GuideDetailActivity screen = Robolectric.buildActivity(GuideDetailActivity.class, opened).setup().get();
        String videoId = (String) guides().getItem(0).get("videoId");
        assertEquals(videoId, screen.videoId);

        // playerReady returns the detail screen's WebView, whose last loaded URL must call
        // loadVideo with the tapped guide's videoId.
        WebView web = Backend.playerReady(screen);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("loadVideo('" + videoId + "'"));

        RecyclerView more = screen.findViewById(R.id.more_videos);
        assertEquals(4, more.getAdapter().getItemCount());
        // A RecyclerView creates its child views only during layout, so it is measured and laid
        // out by hand before a child is tapped.
        more.measure(0, 0);
        more.layout(0, 0, 1080, 4000);
        ((View) more.getChildAt(1).findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        HashMap tapped = ((GuideAdapter) more.getAdapter()).getItem(1);
        // The next screen is opened with the tapped item's map in EXTRA_INFO and plays that item's
        // video.
        assertEquals(tapped.get("id"), ((Map) next.getSerializableExtra("EXTRA_INFO")).get("id"));
        GuideDetailActivity nextScreen = Robolectric.buildActivity(GuideDetailActivity.class, next).setup().get();
        assertEquals(tapped.get("videoId"), nextScreen.videoId);
    }
}
