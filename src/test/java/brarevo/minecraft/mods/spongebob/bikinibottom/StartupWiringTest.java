package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.AlarmScheduler;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;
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
        Backend.await(() -> AlarmScheduler.getInstance().getTermDay(main) == 3);
        assertEquals(3, AlarmScheduler.getInstance().getTermDay(main));
        assertEquals("New add-ons are waiting", AlarmScheduler.getInstance().getDefaultTitle(main));
        assertEquals("Come back and see what is new under the sea.", AlarmScheduler.getInstance().getDefaultBody(main));

        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.option_event).performClick();
        Intent ranking = shadowOf(main).getNextStartedActivity();
        assertEquals(EventRankingActivity.class.getName(), ranking.getComponent().getClassName());
        assertTrue(ranking.getStringExtra("DATA").contains("\"code\":\"summer-invite\""));
    }

    @Test
    public void consentFormOpensAtStartOnTheConfigsPages() throws Exception {
        String url = Backend.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        WebView page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url + "/pages/consentform.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(url + "/pages/privacy.html", ApiClient.getInstance().getPolicyUrl());
    }

    @Test
    public void inviteLinkInTheStartIntentNamesTheHostAndOwnInviteLinksAreAccepted() throws Exception {
        Backend.logIn("u9");
        EventManager events = EventManager.getInstance();
        events.setHostUserId(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/mcpeaddons/download?host_userid=u20"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Backend.await(() -> "u20".equals(events.getHostUserId()) && events.isEventActive());
        assertEquals("u20", events.getHostUserId());

        events.saveLink(null);
        List<Object> answer = new ArrayList<>();
        events.startInvite(main, (success, cursor, data) -> answer.add(success ? ((JSONObject) data).optJSONObject("me").optString("link") : data));
        Backend.await(() -> !answer.isEmpty());
        assertTrue(answer.toString(), String.valueOf(answer.get(0)).matches("https://share\\.example/a\\w+"));
    }
}
