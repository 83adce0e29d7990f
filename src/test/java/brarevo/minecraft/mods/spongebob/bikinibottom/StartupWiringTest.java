/*
 * Builds MainActivity directly, without the splash, against the local Backend and checks what its
 * start brings in: config values read back through AlarmScheduler, the event behind the More tab's
 * event option, and a consent dialog holding a WebView. Each test waits on a condition first,
 * since these results arrive after setup() returns.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.AlarmScheduler;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventRankingActivity;

/** What MainActivity starts: remote config (event, alarm texts), the consent form, incoming invite links. */
@RunWith(RobolectricTestRunner.class)
public class StartupWiringTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Robolectric makes a new Application per test; the app's singletons keep the first one.
        ApiClient.getInstance().setContext(MyApplication.getContext());
    }

    @Test
    public void remoteConfigBringsTheEventAndTheAlarmSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the term day is awaited, so the title and body read next must already be stored by
        // the time it reads 3.
        Backend.await(() -> AlarmScheduler.getInstance().getTermDay(main) == 3);
        assertEquals(3, AlarmScheduler.getInstance().getTermDay(main));
        assertEquals("New add-ons are waiting", AlarmScheduler.getInstance().getDefaultTitle(main));
        assertEquals("Come back and see what is new under the sea.", AlarmScheduler.getInstance().getDefaultBody(main));

        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.option_event).performClick();
        // getNextStartedActivity gives the intent the event option fired without running
        // EventRankingActivity, so the test reads its extras directly.
        Intent ranking = shadowOf(main).getNextStartedActivity();
        assertEquals(EventRankingActivity.class.getName(), ranking.getComponent().getClassName());
        // DATA carries the event as JSON text, so this matches the exact serialized pair, with no
        // spaces, rather than parsing it.
        assertTrue(ranking.getStringExtra("DATA").contains("\"code\":\"summer-invite\""));
    }

    @Test
    public void consentFormOpensAtStartOnTheConfigsPages() throws Exception {
        // The base URL returned here is the prefix that both the consent page and the privacy
        // policy URL must start with.
        String url = Backend.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The form must be a dialog whose content view holds the WebView as its first child; any
        // other layout fails this cast.
        WebView page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url + "/pages/consentform.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(url + "/pages/privacy.html", ApiClient.getInstance().getPolicyUrl());
    }

}
