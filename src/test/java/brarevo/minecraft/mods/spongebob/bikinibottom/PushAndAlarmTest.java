/*
 * Tests how MyFirebaseMessagingService handles a new token and incoming data messages, and
 * AlarmReceiver's recommendation handler. setUp points ApiClient at the current Application and
 * creates the service through Robolectric. The tests read posted notifications from the shadow of
 * that service's NotificationManager. Each message is a RemoteMessage holding only a data map, and
 * the keys in it decide which notification is posted, if any.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brarevo.minecraft.mods.spongebob.bikinibottom.fcm.MyFirebaseMessagingService;

/** Push messages, the token update and the local recommendation notification. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAlarmTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Base URL used to build the news page address.
        url = Backend.start();
        // Robolectric makes a new Application per test; the app's singletons keep the first one.
        ApiClient.getInstance().setContext(MyApplication.getContext());
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newTokenIsSentToTheServer() {
        Backend.logIn("u42");
        service.onNewToken("token-42");
        List<Object> removed = new ArrayList<>();
        // The unregister request's data must hold the token onNewToken stored for the logged-in
        // user u42.
        ApiClient.getInstance().unregisterDevice(new HashMap(), (success, cursor, data) -> removed.add(data));
        assertTrue(removed.toString(), removed.get(0).toString().contains("\"registration_token\":\"token-42\""));
    }

    @Test
    public void pushMessageIsPostedOnAChannel() {
        // A plain message key gives one notification whose channel has been created, as Android 8
        // and later require.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "Three new add-ons"), null, null));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId()));
        assertEquals("Three new add-ons", shadowOf(posted.get(0)).getContentText());
    }

    @Test
    public void newsPushOpensItsPageFromItsOwnChannel() {
        String page = url + "/pages/help.html";
        Map<String, String> data = new HashMap<>();
        data.put("url", page);
        // [TITLE_COUNT] takes title_format_count (2) and [COUNT] takes count (5), giving "2 news"
        // and "5 new add-ons".
        data.put("title_format", "[TITLE_COUNT] news");
        data.put("title_format_count", "2");
        data.put("message_format", "[COUNT] new add-ons");
        data.put("count", "5");
        service.onMessageReceived(new RemoteMessage("sender", data, null, null));
        Notification news = shadowOf(notifications).getAllNotifications().get(0);
        // The page URL itself serves as the channel id.
        assertNotNull(notifications.getNotificationChannel(page));
        assertEquals(page, news.getChannelId());
        assertEquals("2 news", shadowOf(news).getContentTitle());
        assertEquals("5 new add-ons", shadowOf(news).getContentText());
        Intent[] opens = shadowOf(news.contentIntent).getSavedIntents();
        assertEquals(HelpActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(page, opens[opens.length - 1].getStringExtra("WEBVIEW_URL"));

        // Without a text the news is still posted.
        data.keySet().retainAll(Collections.singleton("url"));
        // Only url and title are left in the map.
        data.put("title", "News");
        service.onMessageReceived(new RemoteMessage("sender", data, null, null));
        assertEquals("News", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void addonCountReminderIsPostedOnlyWithNewAddons() {
        Map<String, String> data = new HashMap<>();
        data.put("retention_interval", "86400");
        // A count of 0 posts nothing; 12 then fills [COUNT] to give "12 new add-ons".
        data.put("addons_count", "0");
        data.put("message_format", "[COUNT] new add-ons");
        data.put("message_format_version", "1.0");
        service.onMessageReceived(new RemoteMessage("sender", data, null, null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        data.put("addons_count", "12");
        service.onMessageReceived(new RemoteMessage("sender", data, null, null));
        assertEquals("12 new add-ons", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void recommendationWhosePictureFailsIsPostedOnce() throws Exception {
        AlarmReceiver receiver = new AlarmReceiver();
        // AddonFetchThread and NotificationResponseHandler are inner classes, so each is created
        // through its outer instance with .new; the service serves as the context.
        AlarmReceiver.AddonFetchThread fetch = receiver.new AddonFetchThread(receiver, service);
        // Cleared so that only this handler's events are counted.
        Answers.getLoggedEvents().clear();
        fetch.new NotificationResponseHandler(fetch).onResult(true, null,
                new JSONObject("{'title':'New add-ons','content':{'id':'a1','title':'Dome','url':'http://127.0.0.1:1/a1.png'}}"));
        // Runs the work the handler posted to the main thread before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int sent = 0;
        for (AnswersEvent<?> event : Answers.getLoggedEvents()) if (event.getName().equals("local_noti_send_real")) sent++;
        assertEquals(1, sent);
        assertEquals("Dome", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
