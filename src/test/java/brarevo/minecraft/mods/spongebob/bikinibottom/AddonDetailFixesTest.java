/*
 * Robolectric tests of AddonDetailActivity opened by an "ADDONID" extra against the Backend
 * started in setUp. open builds the screen and waits until suggestion cards appear, because they
 * arrive after setup returns. titles reads the cards' titles in display order. The tests cover
 * four things: the suggestion choice, a review result that refreshes the count without duplicating
 * gallery or version views, one video tile per playable entry, and the list adapter binding an
 * add-on that has no images.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import addons.DimensionUtils;
import app.consent.JsonUtils;

/** The add-on screen opened by id as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class AddonDetailFixesTest {

    /**
     * Base address returned by Backend.start, used to build the expected video URIs.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
    }

    /**
     * setup() drives the activity through create, start and resume, and Backend.await then polls
     * until at least one card exists. Without that wait, callers would read an empty container.
     */
    private AddonDetailActivity open(String id) throws Exception {
        AddonDetailActivity screen = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(MyApplication.getContext(), AddonDetailActivity.class).putExtra("ADDONID", id)).setup().get();
        ViewGroup cards = screen.findViewById(R.id.main_suggestion_container);
        Backend.await(() -> cards.getChildCount() > 0);
        return screen;
    }

    /**
     * Each card must contain txt_title, otherwise the cast and getText fail with an exception.
     */
    private static List<String> titles(ViewGroup cards) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void suggestsThreeOthersOfItsTypeAndSurvivesAReviewResult() throws Exception {
        AddonDetailActivity screen = open("a1");
        ViewGroup cards = screen.findViewById(R.id.main_suggestion_container);
        // a9 has no images; a8 is the fourth other world and is left out.
        assertEquals(Arrays.asList("Sandy's Treedome", "Chum Bucket Map", "Goo Lagoon Adventure"), titles(cards));
        // The first card's review count text is checked as the string "5".
        assertEquals("5", ((TextView) cards.getChildAt(0).findViewById(R.id.txt_review_count)).getText().toString());

        ViewGroup gallery = screen.findViewById(R.id.layout_thumbnails);
        ViewGroup versions = screen.findViewById(R.id.layout_checked_versions);
        // Counts taken before the review result, so the later checks show that reloading does not
        // append a second set of thumbnails or version warnings.
        int images = gallery.getChildCount(), warnings = versions.getChildCount();
        // Kept so the test can detect that the result replaces this fragment with a new instance.
        Fragment first = screen.getSupportFragmentManager().getFragments().get(0);
        screen.findViewById(R.id.review_form).performClick();
        // The review_form click starts an activity for a result, and the shadow returns that
        // intent so receiveResult can answer it.
        ShadowActivity.IntentForResult review = shadowOf(screen).getNextStartedActivityForResult();
        // Reply as the review screen would send it: RATE carries count 13 and avg 4.6, and
        // EXTRA_ADDON_ID matches the open add-on "a1".
        HashMap rate = new HashMap();
        rate.put("count", 13);
        rate.put("avg", 4.6);
        shadowOf(screen).receiveResult(review.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_ADDON_ID", "a1").putExtra("RATE", rate));
        // The refresh is not finished when receiveResult returns, so the test waits for the
        // fragment to change.
        Backend.await(() -> screen.getSupportFragmentManager().getFragments().get(0) != first);

        // The header count now shows 13, taken from the RATE map's count.
        assertEquals("13", ((TextView) screen.findViewById(R.id.txt_review_count)).getText().toString());
        assertEquals(images, gallery.getChildCount());
        assertEquals(warnings, versions.getChildCount());
        assertNotSame(first, screen.getSupportFragmentManager().getFragments().get(0));
        // The suggestions are not added again: still three cards.
        assertEquals(3, cards.getChildCount());
    }

    @Test
    public void eachVideoHasItsOwnTile() throws Exception {
        // a8's first video entry has no url and gets no tile.
        ViewGroup gallery = open("a8").findViewById(R.id.layout_thumbnails);
        // a8 has three video entries, but the one without a url is skipped, leaving two tiles.
        assertEquals(2, gallery.getChildCount());
        // Play is pressed on both tiles so each VideoView gets a URI, and the checks below prove
        // that tile i plays its own file.
        for (int i = 0; i < 2; i++) {
            gallery.getChildAt(i).findViewById(R.id.item_btn_play).performClick();
        }
        assertEquals(url + "/files/a8-door.mp4", shadowOf((VideoView) gallery.getChildAt(0).findViewById(R.id.item_video)).getVideoURIString());
        assertEquals(url + "/files/a8-gadgets.mp4", shadowOf((VideoView) gallery.getChildAt(1).findViewById(R.id.item_video)).getVideoURIString());
    }

    @Test
    public void listRowsBindAnAddonWithoutImages() throws Exception {
        // MainActivity serves as the adapter's host and context.
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        HashMap params = new HashMap();
        params.put("cat", "mcworld");
        List<HashMap> worlds = new ArrayList<>();
        // worlds is read right after this call, so the assertion can only pass if the callback has
        // already run by then.
        ApiClient.getInstance().fetchAddons(params, (success, reason, response) -> {
            try {
                // A bad response is rethrown as an AssertionError so it fails the test.
                worlds.addAll(JsonUtils.jsonArrayToList((JSONArray) response));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        DimensionUtils adapter = new DimensionUtils(host, 1, null, host);
        adapter.addAll(worlds);
        // A single holder of position 0's view type is reused for every position.
        DimensionUtils.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(host), adapter.getItemViewType(0));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each bind overwrites the row, so the title is read right after each bind.
            adapter.bindViewHolder(row, i);
            shown.add(row.getView("txt_title", TextView.class).getText().toString());
        }
        // The message lists every title shown, so a failure shows what was bound instead.
        assertTrue(shown.toString(), shown.contains("Chum Bucket Map"));
    }
}
