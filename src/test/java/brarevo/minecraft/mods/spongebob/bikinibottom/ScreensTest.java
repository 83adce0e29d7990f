/*
 * Opens five screens, each with the extras its caller sends, and checks the outcome: the review
 * list, the report form, the notification switch, the request form and the request detail. setUp
 * starts Backend, and tests that send as a user call Backend.logIn first. Asynchronous outcomes
 * are awaited with Backend.await before the asserts.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsDetailActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsFormActivity;

/** The five screens: each opened from its caller's intent against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void reviewsListAnAddonsReviewsAndAnUnknownAddonShowsTheError() throws Exception {
        ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("EXTRA_ADDON_ID", "a1")).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // a1 has three reviews; the wait makes the count be read after loading.
        Backend.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());

        // The unknown id zz ends in a toast instead of a list.
        ReviewActivity unknown = Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("EXTRA_ADDON_ID", "zz")).setup().get();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not found addon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportSendsTheReasonAndRefusesAnEmptyOne() throws Exception {
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("ADDON_ID", "a1")).setup().get();
        // An empty reason keeps the screen open; only a sent report finishes it.
        screen.findViewById(R.id.btn_send).performClick();
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.etxt_reason)).setText("broken file");
        screen.findViewById(R.id.btn_send).performClick();
        Backend.await(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationSwitchIsKeptForTheAlarm() {
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        CompoundButton toggle = screen.findViewById(R.id.switch_overview);
        // On by default, which is OVERVIEW_DISABLE false; one tap stores true in NOTIFICATIONS,
        // the same key that stops the alarm's notification in LocalNotificationTest.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertTrue(screen.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE).getBoolean("OVERVIEW_DISABLE", false));
    }

    @Test
    public void requestFormSendsAndRefusesEmptyFields() throws Exception {
        Backend.logIn("u77");
        RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etxt_request_title)).setText("Jelly fields");
        // A title alone is refused; once the description is filled too, the form sends and
        // finishes with RESULT_OK.
        form.findViewById(R.id.btn_send).performClick();
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.etxt_request_desc)).setText("A map");
        form.findViewById(R.id.btn_send).performClick();
        Backend.await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void requestDetailLikesAndReturnsTheChangedItem() throws Exception {
        Backend.logIn("u78");
        // A request with 3 likes; one vote must raise the shown count to 4.
        HashMap item = new HashMap();
        item.put("id", "r1");
        item.put("title", "T");
        HashMap likes = new HashMap();
        likes.put("count", 3);
        item.put("likes", likes);
        RequestAddonsDetailActivity screen = Robolectric.buildActivity(RequestAddonsDetailActivity.class, new Intent().putExtra("ITEM", item)).setup().get();
        TextView count = screen.findViewById(R.id.layout_request).findViewById(R.id.txt_like_vote);
        screen.findViewById(R.id.btn_vote).performClick();
        Backend.await(() -> "4".equals(count.getText().toString()));
        assertEquals("4", count.getText().toString());

        // Going back returns the changed item under ITEM, with liked_by_me set and RESULT_OK.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        HashMap returned = (HashMap) shadowOf(screen).getResultIntent().getSerializableExtra("ITEM");
        assertEquals(Boolean.TRUE, returned.get("liked_by_me"));
    }
}
