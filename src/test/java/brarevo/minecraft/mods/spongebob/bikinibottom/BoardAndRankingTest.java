/*
 * Robolectric tests for the request board, the review list and the event ranking, run against
 * StubServer through Backend. setUp saves EventManager's event field, read by reflection through
 * ListFixesTest, so tearDown can restore it after tests that install a server event or null. Each
 * test builds a screen and waits with Backend.await on its loading flags or adapter counts. It
 * then scrolls, clicks, picks spinner entries or binds rows directly, and checks adapter items,
 * row views, toasts and started intents.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventRankingActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsFormActivity;

/** The request board, the reviews list and the event ranking: paging, load errors, reused rows, sharing. */
@RunWith(RobolectricTestRunner.class)
public class BoardAndRankingTest {

    /**
     * The server's base URL, used to point the API at a path the server does not serve.
     */
    private String url;
    private Field eventField;
    /**
     * The event EventManager held before the test, put back in tearDown so an installed event does
     * not leak into later tests.
     */
    private Object previousEvent;

    @Before
    public void setUp() throws Exception {
        url = Backend.start();
        // ApiClient keeps the context of the JVM's first test: it reads this test's settings.
        ApiClient.getInstance().setContext(MyApplication.getContext());
        eventField = ListFixesTest.eventField();
        previousEvent = eventField.get(EventManager.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        eventField.set(EventManager.getInstance(), previousEvent);
    }

    @Test
    public void requestBoardLoadsEachPageOnceAndToastsLoadErrors() throws Exception {
        RequestAddonsActivity board = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        ListView list = board.findViewById(R.id.list_addons);
        // The first page must be in before scrolling, or there is no end of the list to reach.
        Backend.await(() -> list.getAdapter().getCount() > 0);
        // Two scrolls to the end before the next page answers ask for it once.
        list.scrollListBy(10000);
        list.scrollListBy(10000);
        Backend.await(() -> list.getAdapter().getCount() > 5);
        Set<Object> ids = new HashSet<>();
        // Every id must be new to the set: a page loaded twice would repeat ids and make add
        // return false.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(ids.add(((HashMap) list.getAdapter().getItem(i)).get("id")));
        }

        // Waits for the paging load to end so the next reply comes from the changed URL.
        Backend.await(() -> !board.loading);
        try {
            // Points the API at /9, which the server answers with not found, so the reload that
            // the filter change starts fails with a toast.
            board.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_API_URL", url + "/9").commit();
            ((Spinner) board.findViewById(R.id.dd_filter)).setSelection(1);
            Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Not found GET /9/addon/requests", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the URLs even when an assertion failed, so later tests reach the server
            // again.
            Backend.start();
        }
    }

    @Test
    public void requestRowsReusedForAnotherRequestDropTheOldCategoryAndPicture() throws Exception {
        // Posts a request with no category, the first kind of row the reuse checks need.
        Backend.logIn("u91");
        HashMap params = new HashMap();
        params.put("title", "Reef lantern");
        params.put("description", "A glowing lantern block");
        ApiClient.getInstance().submitRequest(params, (ok, cursor, data) -> assertTrue(ok));
        RequestAddonsActivity board = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        ListView list = board.findViewById(R.id.list_addons);
        Backend.await(() -> !board.loading);
        // Scrolls in up to three more pages until r4 is loaded; position gives -1 while it is
        // missing.
        for (int page = 0; page < 3 && position(list.getAdapter(), "r4") < 0; page++) {
            list.scrollListBy(10000);
            Backend.await(() -> !board.loading);
        }
        ListAdapter rows = list.getAdapter();

        // A posted request has no category: its row, reused for r1, shows r1's category again.
        View row = rows.getView(position(rows, "Reef lantern"), null, list);
        assertEquals(View.GONE, row.findViewById(R.id.txt_addon_category).getVisibility());
        // Rebinding the same row object to r1 checks that the GONE set for the posted request is
        // undone.
        rows.getView(position(rows, "r1"), row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_addon_category).getVisibility());
        // r4's user has no picture: the row drops r1's.
        rows.getView(position(rows, "r4"), row, list);
        // The controller's text is searched for r1's avatar name, so a picture kept from the
        // previous bind fails here.
        assertFalse(String.valueOf(((SimpleDraweeView) row.findViewById(R.id.img_profile)).getController()).contains("avatar-u20"));
        assertEquals("BusRider", ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
    }

    /** The request ids in the board, in order. */
    private static List<Object> ids(ListView list) {
        // Reads each item's id in adapter order; the items are maps from the parsed server reply.
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((HashMap) list.getAdapter().getItem(i)).get("id"));
        }
        return ids;
    }

    @Test
    public void boardRefusesLikesAndNewRequestsLoggedOutAndSearchesAndSortsLoggedIn() throws Exception {
        // ApiClient keeps the user id it read first; clearing the field makes this board run with
        // no user signed in.
        Field userId = ApiClient.class.getDeclaredField("userId");
        userId.setAccessible(true);
        userId.set(ApiClient.getInstance(), null);
        RequestAddonsActivity board = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        ListView list = board.findViewById(R.id.list_addons);
        Backend.await(() -> !board.loading && list.getChildCount() > 0);
        // A logged-out user gets two filter entries, while the signed-in board below uses entries
        // up to index 3.
        assertEquals(2, ((Spinner) board.findViewById(R.id.dd_filter)).getAdapter().getCount());
        board.findViewById(R.id.btn_right).performClick();
        assertEquals(null, shadowOf(board).getNextStartedActivity());
        TextView likes = list.getChildAt(0).findViewById(R.id.txt_like_vote);
        String before = likes.getText().toString();
        list.getChildAt(0).findViewById(R.id.btn_vote).performClick();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login first", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ((TextView) list.getChildAt(0).findViewById(R.id.txt_like_vote)).getText().toString());

        // A new id from nanoTime, so this user differs from every other user in the JVM.
        String user = "u" + System.nanoTime();
        Backend.logIn(user);
        // Cleared again so ApiClient picks up the newly stored user.
        userId.set(ApiClient.getInstance(), null);
        RequestAddonsActivity in = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        ListView rows = in.findViewById(R.id.list_addons);
        Backend.await(() -> !in.loading && rows.getChildCount() > 0);
        Object liked = rows.getAdapter().getItem(0);
        rows.getChildAt(0).findViewById(R.id.btn_vote).performClick();
        // The vote marks the item map itself, so the reference kept above shows liked_by_me once
        // the reply lands.
        Backend.await(() -> Boolean.TRUE.equals(((HashMap) liked).get("liked_by_me")));
        in.findViewById(R.id.btn_right).performClick();
        assertEquals(RequestAddonsFormActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());

        Spinner sort = in.findViewById(R.id.dd_filter);
        // Index 3 lists only the request just liked, index 2 lists none for this user, and index 1
        // orders by like count, highest first.
        sort.setSelection(3);
        Backend.await(() -> !in.loading && rows.getAdapter().getCount() > 0);
        assertEquals(java.util.Collections.singletonList(((HashMap) liked).get("id")), ids(rows));
        sort.setSelection(2);
        Backend.await(() -> !in.loading && in.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getAdapter().getCount());
        sort.setSelection(1);
        Backend.await(() -> !in.loading && rows.getAdapter().getCount() > 0);
        // likes is a nested map holding an Integer count; no later row may exceed the first.
        int top = (Integer) ((HashMap) ((HashMap) rows.getAdapter().getItem(0)).get("likes")).get("count");
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            assertTrue(top >= (Integer) ((HashMap) ((HashMap) rows.getAdapter().getItem(i)).get("likes")).get("count"));
        }

        // Opens search; the editor action then runs it with the query "pack".
        in.findViewById(R.id.btn_search).performClick();
        ((EditText) in.findViewById(R.id.etxt_search)).setText("pack");
        ((EditText) in.findViewById(R.id.etxt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.await(() -> !in.loading && rows.getAdapter().getCount() > 0);
        // Exactly r2 and r6 match "pack", in this order.
        assertEquals(java.util.Arrays.asList("r2", "r6"), ids(rows));
    }

    /** The row of the request with this id or title. */
    private static int position(ListAdapter rows, String key) {
        // A linear scan matching the key against id or title, so both "r1" and "Reef lantern"
        // work; returns -1 when absent.
        for (int i = 0; i < rows.getCount(); i++) {
            HashMap item = (HashMap) rows.getItem(i);
            if (key.equals(item.get("id")) || key.equals(item.get("title"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reviewRowsKeepNothingOfTheirLastReviewWhenScrolled() throws Exception {
        // Robolectric starts the screen with this intent, so it reads EXTRA_ADDON_ID as it would
        // when the app opens it.
        ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("EXTRA_ADDON_ID", "a1")).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Waits until the screen flags the end of its list, so the rows added below come after the
        // loaded ones.
        Backend.await(() -> screen.endReached);
        // More reviews, as a next page would bring: reviewers without a picture, every other review long, times read as Double.
        StringBuilder longText = new StringBuilder();
        // Forty pieces of 20 or 21 characters come to about 830 characters, well past the 200
        // checked below.
        for (int i = 0; i < 40; i++) {
            longText.append("Long review line ").append(i).append(". ");
        }
        List<HashMap> reviews = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            HashMap user = new HashMap();
            user.put("username", "Reader " + i);
            HashMap review = new HashMap();
            review.put("user", user);
            // Even indexes get the long text, so reviews 0, 2, 4 and so on show the more button
            // and odd ones do not.
            review.put("text", i % 2 == 0 ? longText.toString() : "Short review " + i);
            review.put("time", 1719600000.0);
            reviews.add(review);
        }
        screen.adapter.addItems(reviews);
        screen.adapter.notifyDataSetChanged();
        // Idles so the list lays out the new rows before the scroll loop reads them.
        shadowOf(screen.getMainLooper()).idle();

        // Twenty scrolls of 120 px. After each one, every visible row is checked against the item
        // at its position, so any field left over from a row's previous item fails.
        for (int step = 0; step < 20; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                Map review = screen.adapter.getItem(list.getFirstVisiblePosition() + i);
                Map user = (Map) review.get("user");
                assertEquals(user.get("username"), ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
                String picture = String.valueOf(((SimpleDraweeView) row.findViewById(R.id.img_profile)).getController());
                // Whether the picture controller names an avatar must match whether the reviewer
                // has profile_picture, and the added reviewers have none.
                assertEquals(user.containsKey("profile_picture"), picture.contains("avatar-"));
                boolean isLong = review.get("text").toString().length() > 200;
                assertEquals(isLong ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_review_desc_more).getVisibility());
            }
            list.scrollListBy(120);
            shadowOf(screen.getMainLooper()).idle();
        }
        // The last item must end up visible, which shows the scrolling reached the bottom.
        assertEquals(screen.adapter.getCount() - 1, list.getLastVisiblePosition());
    }

    /** The ranking as EventManager.openRankingActivity opens it, with the event remote config hands on. */
    private EventRankingActivity openRanking() throws Exception {
        // Installs the server event, then passes the same object as Gson JSON in DATA, the extra
        // the screen reads.
        eventField.set(EventManager.getInstance(), ListFixesTest.serverEvent());
        Intent intent = new Intent().putExtra("DATA", new Gson().toJson(eventField.get(EventManager.getInstance())));
        EventRankingActivity screen = Robolectric.buildActivity(EventRankingActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.gv_list);
        // More than five items means the two headers plus at least four ranks, enough for position
        // 5.
        Backend.await(() -> list.getAdapter().getItemCount() > 5);
        return screen;
    }

    @Test
    public void rankingRowReusedForATopRankDropsTheGradeNumber() throws Exception {
        RecyclerView list = openRanking().findViewById(R.id.gv_list);
        // Rows: link header, ranking header, then ranks 1, 2, 3, 4...
        list.scrollToPosition(5);
        // Idles so the scroll lays out the row at position 5.
        shadowOf(list.getContext().getMainLooper()).idle();
        RecyclerView.ViewHolder fourth = list.findViewHolderForAdapterPosition(5);
        assertEquals("4", ((TextView) fourth.itemView.findViewById(R.id.txt_grade)).getText().toString());
        // Rebinding that holder to position 2, which is rank 1, must clear the "4" instead of
        // keeping it.
        list.getAdapter().bindViewHolder(fourth, 2);
        assertEquals("", ((TextView) fourth.itemView.findViewById(R.id.txt_grade)).getText().toString());
    }

    @Test
    public void closedRankingStopsItsCountdownAndNoEventAnswersNotAvailable() throws Exception {
        // With no event, fetchRanking answers during the call, so the list already holds the reply
        // when it is asserted.
        eventField.set(EventManager.getInstance(), null);
        List<Object> answer = new ArrayList<>();
        EventManager.getInstance().fetchRanking(null, (success, cursor, data) -> answer.add(success + " " + data));
        assertEquals("[false {\"message\":\"Not avaliable\",\"code\":-1}]", answer.toString());

        eventField.set(EventManager.getInstance(), ListFixesTest.serverEvent());
        Intent intent = new Intent().putExtra("DATA", new Gson().toJson(eventField.get(EventManager.getInstance())));
        ActivityController<EventRankingActivity> ranking = Robolectric.buildActivity(EventRankingActivity.class, intent).setup();
        // Waits for the ranking load to finish before tearing the screen down.
        Backend.await(() -> !ranking.get().refreshLayout.isRefreshing());
        ranking.pause().stop().destroy();
        // A marker text: a countdown tick still running within the next three seconds would
        // overwrite it.
        ranking.get().durationText.setText("closed");
        // idleFor moves the looper clock three seconds ahead and runs the delayed work posted for
        // that span.
        shadowOf(ranking.get().getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("closed", ranking.get().durationText.getText().toString());
    }

    @Test
    public void inviteSharesTheNewLink() throws Exception {
        // A user without a link yet; ApiClient keeps the id it read first, so that is dropped.
        Backend.logIn("u" + System.nanoTime());
        Field userId = ApiClient.class.getDeclaredField("userId");
        userId.setAccessible(true);
        userId.set(ApiClient.getInstance(), null);
        EventRankingActivity screen = openRanking();
        // No link is saved for this user before the tap.
        assertEquals(null, EventManager.getInstance().getSavedLink());
        RecyclerView list = screen.findViewById(R.id.gv_list);
        // Position 0 is the link header, which holds the invite button.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_link).performClick();
        // peek leaves the intent queued for the get below.
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's text is the shared
        // link.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertNotNull(shared);
        // The shared text equals the link EventManager saved, so the new link is both stored and
        // shared.
        assertEquals(EventManager.getInstance().getSavedLink(), shared);
    }
}
