/*
 * Robolectric tests for the invite event: its pop-up screen, the invite link, deep links that set
 * a host user, and the download action sent to the server. setUp resets shared state before each
 * test: it logs out, clears the EventManager preferences, starts MainActivity and waits until the
 * event is active. count reads one participant's figure from the server ranking, and track sends a
 * download action and returns its result as one string such as "true null". Several tests read a
 * ranking count before and after an action and expect it to grow by exactly one.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;

/** The event screen and its invite; the event action a completed download sends. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    private EventManager events;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Robolectric makes a new Application per test; the app's singletons keep the first one.
        ApiClient.getInstance().setContext(MyApplication.getContext());
        ApiClient.getInstance().logout();
        events = EventManager.getInstance();
        // Clears the host id, ad id and sent-action marker that earlier tests may have stored in
        // the same preferences.
        events.prefs.edit().clear().commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(events::isEventActive);
    }

    /** The count the server's ranking shows for a participant. */
    private int count(String username) throws Exception {
        List<Object> answer = new ArrayList<>();
        // The callback result is read right after the call with no wait, so fetchRanking must have
        // run its callback by the time it returns, or get(0) throws.
        events.fetchRanking(null, (success, cursor, data) -> answer.add(data));
        JSONArray ranking = ((JSONObject) answer.get(0)).getJSONArray("ranking");
        for (int i = 0; i < ranking.length(); i++) {
            if (ranking.getJSONObject(i).getString("username").equals(username)) return ranking.getJSONObject(i).getInt("count");
        }
        return -1;
    }

    private Object track() throws Exception {
        List<Object> answer = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("action_id", "download");
        // The success flag and result are joined with a space, giving for example "false
        // {\"message\":\"Login first\",\"code\":-1}".
        events.trackAction(data, (success, cursor, result) -> answer.add(success + " " + result));
        Backend.await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    @Test
    public void eventScreenOpensAtStartAndSharesTheInviteLinkOnceLoggedIn() throws Exception {
        // The first activity MainActivity starts at launch is the event screen.
        Intent popUp = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), popUp.getComponent().getClassName());
        EventActivity screen = Robolectric.buildActivity(EventActivity.class, popUp).setup().get();
        List<String> texts = Backend.texts(screen.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Invite friends, win prizes", "Share my invite link",
                "Invite your friends with your own link. Every friend who downloads an add-on counts, and the top three win up to $300.")));

        View invite = screen.findViewById(R.id.btn_link);
        // When logged out, a tap must hide the progress view again and start nothing.
        invite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((ViewGroup) invite.getParent()).findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());

        Backend.logIn("u519");
        invite.performClick();
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://share\\.example/a\\w+"));
    }

    @Test
    public void inviteLinkFromAnotherAppStartsTheAppAndTheDownloadCountsForItsHost() throws Exception {
        Backend.logIn("u520");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/mcpeaddons/download?host_userid=u22"));
        // Resolving the link through the package manager checks that it reaches MainActivity
        // before the test starts that activity with it.
        ActivityInfo app = main.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), app.name);
        Robolectric.buildActivity(MainActivity.class, link.setClassName(app.packageName, app.name)).setup();
        Backend.await(() -> "u22".equals(events.getHostUserId()));
        // What the ad id lookup stores on a device with Google Play services.
        events.prefs.edit().putString("EVENT_ADID", UUID.randomUUID().toString()).commit();
        // The test expects host u22 to appear in the ranking as Tentacles, so its count is read
        // before the download.
        int before = count("Tentacles");
        AddonDetailActivity addon = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(main, AddonDetailActivity.class).putExtra("ADDONID", "a2")).setup().get();
        ViewGroup rows = addon.findViewById(R.id.layout_content_download);
        Backend.await(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.btn_content).performClick();
        // The stored marker key shows the action was sent, so the ranking is read only after that.
        Backend.await(() -> events.prefs.contains("EVENT_summer-invite_download"));
        assertEquals(before + 1, count("Tentacles"));
    }

    @Test
    public void actionNeedsALoginAndAKnownHostAndIsSentOnce() throws Exception {
        events.setHostUserId("u31");
        events.prefs.edit().putString("EVENT_ADID", UUID.randomUUID().toString()).commit();
        // Without a login the action fails on the client side with code -1, even with a host and
        // an ad id set.
        assertEquals("false {\"message\":\"Login first\",\"code\":-1}", String.valueOf(track()));

        Backend.logIn("u521");
        events.setHostUserId("u404");
        // An unknown host gives the server's 404 envelope, and no sent marker is stored, so a
        // later attempt can still send.
        assertEquals("false {\"message\":\"Not found host\",\"code\":404}", String.valueOf(track()));
        assertFalse(events.prefs.contains("EVENT_summer-invite_download"));

        events.setHostUserId("u31");
        int before = count("Shelly");
        assertTrue(String.valueOf(track()).startsWith("true {"));
        events.prefs.edit().putString("EVENT_ADID", UUID.randomUUID().toString()).commit();
        // A second attempt, even with a new ad id, reports success with a null result and the
        // count rises by one in total.
        assertEquals("true null", track());
        assertEquals(before + 1, count("Shelly"));
    }
}
