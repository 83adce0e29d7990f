/*
 * Checks three things: that app events are logged to both Answers and FirebaseAnalytics; that
 * cancelling the EEA consent prompt while logged in sends one DELETE for the user, carrying the
 * Firebase token, and clears the session; and that the user agents of ApiClient and EventManager
 * start with the package name. setUp starts the Backend, points ApiClient at this test's
 * Application and clears both event logs, so names() sees only this test's events.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.ConsentManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager;

/** Analytics events reach both services; the account slips of ApiClient and ConsentManager. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAccountTest {

    /**
     * Application context for this test, used for receivers and preferences.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = MyApplication.getContext();
        // Robolectric makes a new Application per test; the app's singletons keep the first one.
        ApiClient.getInstance().setContext(MyApplication.getContext());
        Answers.getLoggedEvents().clear();
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    /**
     * Answers names come first and then Firebase names, each followed by ';', so the expected
     * strings depend on this order.
     */
    private static String names() {
        StringBuilder names = new StringBuilder();
        for (AnswersEvent<?> event : Answers.getLoggedEvents()) names.append(event.getName()).append(';');
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getLoggedEvents()) names.append(event.name).append(';');
        return names.toString();
    }

    @Test
    public void eventsReachAnswersAndFirebase() {
        // Three actions log events: opening Help from the More tab, building the started
        // HelpActivity, and a boot broadcast to AlarmReceiver. Answers records "Open Help" and
        // "local_noti_restart_reset", and Firebase records the same events as "custom_open_help"
        // and "custom_local_noti_restart_reset".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_more).performClick();
        main.findViewById(R.id.option_help).performClick();
        Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Open Help;local_noti_restart_reset;custom_open_help;custom_local_noti_restart_reset;", names());
    }

    @Test
    public void logOutFromTheEeaPromptSendsTheTokenAndForgetsTheUser() throws Exception {
        // A thread-safe list, because the server handler adds to it on its own thread while the
        // test reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI());
            // Every request gets a 200 reply with {"success":true}.
            byte[] ok = "{\"success\":true}".getBytes();
            x.sendResponseHeaders(200, ok.length);
            x.getResponseBody().write(ok);
            x.close();
        });
        api.start();
        try {
            // The user must be logged in so cancelling the prompt has a user to delete.
            Backend.logIn("u5");
            Robolectric.buildActivity(MainActivity.class).setup();
            // commit writes synchronously, so the logout request that follows already uses the
            // local server and its "/5" prefix.
            context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit()
                    .putString("PREF_API_URL", "http://127.0.0.1:" + api.getAddress().getPort() + "/5").commit();
            ConsentManager.getInstance().checkEeaConsent();
            // The prompt's cancel button is what triggers the logout.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
            SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
            // EEA_CHECKED is set when the flow completes, so the test waits on it before counting
            // requests.
            Backend.await(() -> prefs.getBoolean("EEA_CHECKED", false));
            assertEquals(1, requests.size());
            // Exactly one request: DELETE /5/user/ followed by an id of word characters, with the
            // current Firebase token as registration_id.
            assertTrue(requests.get(0), requests.get(0).matches("DELETE /5/user/\\w+\\?registration_id=" + FirebaseInstanceId.getInstance().getToken()));
            assertNull(ApiClient.getInstance().getUserId());
            assertFalse(ApiClient.getInstance().isSessionValid());
        } finally {
            api.stop(0);
        }
    }

    /**
     * Clears a field through reflection, and a null target addresses a static field, so cached
     * values are dropped and must be derived again.
     */
    private static void forget(Object target, Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, null);
    }

    @Test
    public void userAgentNamesTheAppItselfAndIsKept() throws Exception {
        String app = context.getPackageName() + "/";
        // Without this, a user agent cached by an earlier test would be returned and the check
        // would prove nothing.
        forget(null, ApiClient.class, "userAgent");
        String agent = ApiClient.getUserAgent(context);
        assertTrue(agent, agent.startsWith(app));
        SharedPreferences network = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        // ApiClient stores the agent it builds under PREF_USER_AGENT in NETWORK_PREF.
        assertEquals(agent, network.getString("PREF_USER_AGENT", null));

        // The stored agent and EventManager's cached agent, context and package are all removed,
        // so EventManager has to build its agent from scratch.
        network.edit().remove("PREF_USER_AGENT").commit();
        EventManager events = EventManager.getInstance();
        forget(events, EventManager.class, "userAgent");
        forget(null, EventManager.class, "appContext");
        events.appPackage = null;
        assertTrue(events.getUserAgent(), events.getUserAgent().startsWith(app));
    }
}
