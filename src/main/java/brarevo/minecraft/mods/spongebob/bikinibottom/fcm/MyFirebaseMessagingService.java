/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived pulls out the
 * notification title, the body and the data map, and passes them to handleMessageData, which takes
 * one of three paths. A data "url" posts a notification on a channel whose id is that url; tapping
 * it opens MainActivity with HelpActivity on top. A "retention_interval" with format version 1.0
 * shows a count reminder only when enough time has passed and the add-on count has grown. Any
 * other case shows the data "message" through showNotification. onNewToken sends each refreshed
 * token to the server through updateUserData.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.consent.DebugLog;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.HelpActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.MainActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts under notification id 0, so it replaces whatever the URL branch of handleMessageData
     * last posted, and vice versa. Tapping it opens SplashActivity. It is posted on the channel
     * named after the package, as AlarmReceiver does.
     */
    private void showNotification(String message) {
        DebugLog.debug(DebugLog.callerTag(), "Firebase : " + message);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Channel creation runs on every call, but Android treats creating an existing channel id
        // as an update, so the channel is not duplicated.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // PRIORITY_HIGH only takes effect before Android O; from O on, the channel's
        // IMPORTANCE_DEFAULT decides. FLAG_ONE_SHOT lets the tap intent fire once.
        notificationManager.notify(0, new NotificationCompat.Builder(this, getPackageName()).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)).build());
    }

    /**
     * Sends the device id and the new token. The result is only logged, and a failed update is
     * not retried here.
     */
    private void updateUserData(String token) {
        HashMap params = new HashMap();
        params.put("android_id", ApiClient.getInstance().getDeviceToken());
        params.put("registration_token", token);
        DebugLog.debug(DebugLog.callerTag(), "Update User Data.. Params :: " + params);
        // The cursor argument is ignored; only success and result are logged.
        ApiClient.getInstance().updateUser(params, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object result) {
                DebugLog.debug(DebugLog.callerTag(), "Update User Data.. " + success + " :: " + result);
            }
        });
    }

    /**
     * Returns "" when the key is absent, so callers never get null. When a key is present with a
     * null value, the instanceof test fails and String.valueOf gives "null". For example,
     * {"count": null} yields "null".
     */
    private String getStringValue(Map<String, String> map, String key) {
        if (!map.containsKey(key)) {
            return "";
        }
        if (map.get(key) instanceof String) {
            return map.get(key);
        }
        return String.valueOf(map.get(key));
    }

    public void handleMessageData(String notificationTitle, String notificationBody, Map<String, String> map) {
        // Goes on when at least one of the three inputs is non-null; every branch below reads its
        // choices from map.
        if (notificationTitle != null || notificationBody != null || map != null) {
            // The url branch ends in the return below, so the retention and plain-message paths
            // are skipped whenever "url" is present.
            if (map.containsKey("url")) {
                String url = getStringValue(map, "url");

                Intent intent = new Intent(this, MainActivity.class);
                // The back stack is MainActivity's declared parents, then MainActivity, then the
                // news page. Pressing back from HelpActivity therefore lands in MainActivity.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                if (url != null) {
                    DebugLog.debug(DebugLog.callerTag(), "LocalNotification Direct connect to news " + url);
                    Intent newsIntent = new Intent(this, HelpActivity.class);
                    newsIntent.putExtra("WEBVIEW_TITLE", "News");
                    newsIntent.putExtra("WEBVIEW_URL", url);
                    stackBuilder.addNextIntent(newsIntent);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras. An older url notification still on screen then opens the newest url.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    // Message precedence: the notification body first, overridden by data
                    // "message", overridden in turn by message_format. For example, message_format
                    // "[COUNT] new add-ons" with count "5" gives "5 new add-ons".
                    String message = notificationBody;

                    if (map.containsKey("message")) {
                        message = getStringValue(map, "message");
                    }
                    if (map.containsKey("message_format")) {

                        // If "count" is missing or the format lacks [COUNT], the message keeps its
                        // earlier value.
                        if (map.containsKey("count")) {
                            if (getStringValue(map, "message_format").contains("[COUNT]")) {
                                message = getStringValue(map, "message_format").replace("[COUNT]", getStringValue(map, "count"));
                            }
                        }
                    }

                    // The title follows the same precedence: the notification title, then data
                    // "title", then title_format with [TITLE_COUNT] replaced by
                    // title_format_count.
                    String title = notificationTitle;
                    if (map.containsKey("title")) {
                        title = getStringValue(map, "title");
                    }
                    if (map.containsKey("title_format") && map.containsKey("title_format_count")
                            && getStringValue(map, "title_format").contains("[TITLE_COUNT]")) {
                        title = getStringValue(map, "title_format").replace("[TITLE_COUNT]", getStringValue(map, "title_format_count"));
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Collects channels by id, starting with the url channel and then adding each
                    // active notification's channel. When ids repeat, the first entry is kept. The
                    // map only feeds the log lines below.
                    HashMap notificationChannels = new HashMap();
                    NotificationCompat.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The notification channel id is the url of the news item
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(url);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(url, title, NotificationManager.IMPORTANCE_DEFAULT);
                        }
                        // A reused channel is renamed to the current title. Recreating it pushes
                        // the new name to the system.
                        notificationChannel.setName(title);
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationChannels.put(url, notificationChannel);
                        if (notificationManager.getActiveNotifications() != null) {
                            for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                                DebugLog.debug(DebugLog.callerTag(), "Notification Channels : " + statusBarNotification.getNotification().getChannelId());
                                NotificationChannel activeChannel = notificationManager.getNotificationChannel(statusBarNotification.getNotification().getChannelId());
                                DebugLog.debug(DebugLog.callerTag(), "Notification Channels detail : " + activeChannel.getName() + " : " + activeChannel.getDescription());
                                if (!notificationChannels.containsKey(activeChannel.getId())) {
                                    notificationChannels.put(activeChannel.getId(), activeChannel);
                                }
                            }
                        }
                        builder = new NotificationCompat.Builder(this, url);
                    } else {
                        // Before Android O the channel id is ignored by NotificationCompat, so
                        // passing url here has no effect.
                        builder = new NotificationCompat.Builder(this, url);
                    }
                    builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title);
                    // Every url notification shares the package-name group, so the system can
                    // bundle them together.
                    builder.setContentText(message).setAutoCancel(true).setGroup(getPackageName()).setContentIntent(pendingIntent);
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    // Expandable text is used only past 50 characters. For example, a 51-character
                    // message expands, while a 50-character one stays a single line.
                    if (message != null && message.length() > 50) {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                    }
                    // Id 0 is also used by showNotification, so whichever posts last replaces the
                    // other.
                    notificationManager.notify(0, builder.build());
                    DebugLog.debug(DebugLog.callerTag(), "Push send..");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            Context context;
            SharedPreferences prefs;
            String reminder;
            long lastTimeSec;
            if (map.containsKey("retention_interval")) {
                // A missing addons_count or retention_interval yields "", which makes these parses
                // throw NumberFormatException. Nothing in this method catches it.
                int addonsCount = Integer.parseInt(getStringValue(map, "addons_count"));
                long retentionInterval = Long.parseLong(getStringValue(map, "retention_interval"));
                String messageFormat = getStringValue(map, "message_format");
                // The version is compared numerically, so "1" and "1.0" both select the reminder
                // path.
                if (Double.valueOf(getStringValue(map, "message_format_version")).doubleValue() == 1.0d) {
                    context = MyApplication.getContext();
                    // With no stored values, both preferences default to 0. In that case newAddons
                    // equals addonsCount and any retention interval counts from time 0.
                    prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                    lastTimeSec = prefs.getLong("PREF_LAST_TIME_SEC", 0);
                    int newAddons = addonsCount - prefs.getInt("PREF_ADDON_COUNT", 0);

                    // [COUNT] becomes the difference from the stored count, not the raw total. For
                    // example, 12 received minus 9 stored gives "3".
                    reminder = messageFormat.replace("[COUNT]", String.valueOf(newAddons));
                    // Seconds, matching PREF_LAST_TIME_SEC and retention_interval. For example,
                    // last=1000, interval=3600 and now=4700 give 4600 < 4700, so the interval has
                    // elapsed.
                    long nowSec = System.currentTimeMillis() / 1000;
                    String tag = DebugLog.callerTag();
                    StringBuilder sb = new StringBuilder();
                    sb.append("STAT ::: ");
                    sb.append(nowSec);
                    sb.append(" :: ");
                    sb.append(lastTimeSec);
                    sb.append(" :: ");
                    sb.append(retentionInterval);
                    sb.append(" :: ");
                    // elapsed only feeds the log line. The condition below repeats the same
                    // comparison on its own.
                    boolean elapsed = true;
                    if (lastTimeSec + retentionInterval >= nowSec) {
                        elapsed = false;
                    }
                    sb.append(elapsed);
                    DebugLog.debug(tag, sb.toString());
                    // Only notify once the retention interval has passed and there are new add-ons
                    if (!(lastTimeSec + retentionInterval >= nowSec) && newAddons > 0) {

                        showNotification(reminder);
                    }
                } else {
                    // When the format version is not 1.0, the data "message" is shown directly and
                    // counts are ignored. It is "" if absent.
                    showNotification(getStringValue(map, "message"));
                }
            } else {
                // Without a retention interval, the data "message" is shown, or "" when the key is
                // absent.
                showNotification(getStringValue(map, "message"));
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.debug(DebugLog.callerTag(), "Firebase Received : " + remoteMessage.getData());
        DebugLog.debug(DebugLog.callerTag(), "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            DebugLog.debug(DebugLog.callerTag(), "Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            DebugLog.debug(DebugLog.callerTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Each getter has its own try. A message without a notification part makes
        // getNotification() null, so title and body stay null while data is still read.
        String title = null;
        String body = null;
        Map<String, String> data = null;
        try {
            title = remoteMessage.getNotification().getTitle();
        } catch (Exception unused) {
        }
        try {
            body = remoteMessage.getNotification().getBody();
        } catch (Exception unused) {
        }
        try {
            data = remoteMessage.getData();
        } catch (Exception unused) {
        }
        handleMessageData(title, body, data);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        // The token is logged and forwarded only; it is not stored locally here.
        updateUserData(token);
    }
}
