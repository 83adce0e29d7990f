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
    private void showNotification(String str) {
        DebugLog.debug(DebugLog.callerTag(), "Firebase : " + str);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(67108864);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(getPackageName(), getString(R.string.app_name), 3));
        }
        notificationManager.notify(0, new NotificationCompat.Builder(this, getPackageName()).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(str)).setContentText(str).setDefaults(-1).setAutoCancel(true).setPriority(1).setSound(RingtoneManager.getDefaultUri(2)).setContentIntent(PendingIntent.getActivity(this, 0, intent, 1073741824)).build());
    }

    /**
     * Sends the device id and the new token. The result is only logged, and a failed update is
     * not retried here.
     */
    private void updateUserData(String str) {
        HashMap hashMap = new HashMap();
        hashMap.put("android_id", ApiClient.getInstance().getDeviceToken());
        hashMap.put("registration_token", str);
        DebugLog.debug(DebugLog.callerTag(), "Update User Data.. Params :: " + hashMap);
        ApiClient.getInstance().updateUser(hashMap, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(boolean z, String str, Object obj) {
                DebugLog.debug(DebugLog.callerTag(), "Update User Data.. " + z + " :: " + obj);
            }
        });
    }

    /**
     * A missing key yields "", so the callers' contains/replace checks and length test never see
     * null. A key mapped to null yields the text "null".
     */
    private String getStringValue(Map<String, String> map, String str) {
        if (!map.containsKey(str)) {
            return "";
        }
        if (map.get(str) instanceof String) {
            return map.get(str);
        }
        return String.valueOf(map.get(str));
    }

    /**
     * Payloads with a "url" key always take the news path and return early. Otherwise
     * "retention_interval" selects the add-on count reminder, and anything else shows the plain
     * "message" value.
     */
    public void handleMessageData(String str, String str2, Map<String, String> map) {
        if (str != null || str2 != null || map != null) {
            if (map.containsKey("url")) {
                String stringValue = getStringValue(map, "url");

                Intent intent = new Intent(this, MainActivity.class);
                TaskStackBuilder create = TaskStackBuilder.create(this);
                // Back from the news screen lands on MainActivity rather than leaving the app.
                create.addParentStack(MainActivity.class);
                create.addNextIntent(intent);
                // getStringValue never returns null, so HelpActivity is always pushed on top of
                // MainActivity.
                if (stringValue != null) {
                    DebugLog.debug(DebugLog.callerTag(), "LocalNotification Direct connect to news " + stringValue);
                    Intent intent2 = new Intent(this, HelpActivity.class);
                    intent2.putExtra("WEBVIEW_TITLE", "News");
                    intent2.putExtra("WEBVIEW_URL", stringValue);
                    create.addNextIntent(intent2);
                }
                PendingIntent pendingIntent = create.getPendingIntent(0, 134217728);
                try {
                    // Text precedence: notification body, then "message", then "message_format"
                    // with its count filled in. For example "[COUNT] new add-ons" with count "5"
                    // gives "5 new add-ons". Without "[COUNT]" in the format, the earlier text is
                    // kept.
                    String str6 = str2;

                    if (map.containsKey("message")) {
                        str6 = getStringValue(map, "message");
                    }
                    if (map.containsKey("message_format")) {

                        if (map.containsKey("count")) {
                            if (getStringValue(map, "message_format").contains("[COUNT]")) {
                                str6 = getStringValue(map, "message_format").replace("[COUNT]", getStringValue(map, "count"));
                            }
                        }
                    }

                    // The title resolves the same way, and "title_format" wins only when it holds
                    // "[TITLE_COUNT]" and a count is present.
                    String title = str;
                    if (map.containsKey("title")) {
                        title = getStringValue(map, "title");
                    }
                    if (map.containsKey("title_format") && map.containsKey("title_format_count")
                            && getStringValue(map, "title_format").contains("[TITLE_COUNT]")) {
                        title = getStringValue(map, "title_format").replace("[TITLE_COUNT]", getStringValue(map, "title_format_count"));
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
                    HashMap hashMap = new HashMap();
                    NotificationCompat.Builder builder;
                    if (Build.VERSION.SDK_INT >= 26) {
                        // The notification channel id is the url of the news item
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(stringValue);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(stringValue, title, 3);
                        }
                        // Renaming and re-creating an existing channel updates its user-visible
                        // name to the latest title.
                        notificationChannel.setName(title);
                        notificationManager.createNotificationChannel(notificationChannel);
                        hashMap.put(stringValue, notificationChannel);
                        if (notificationManager.getActiveNotifications() != null) {
                            for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                                DebugLog.debug(DebugLog.callerTag(), "Notification Channels : " + statusBarNotification.getNotification().getChannelId());
                                NotificationChannel notificationChannel2 = notificationManager.getNotificationChannel(statusBarNotification.getNotification().getChannelId());
                                DebugLog.debug(DebugLog.callerTag(), "Notification Channels detail : " + notificationChannel2.getName() + " : " + notificationChannel2.getDescription());
                                if (!hashMap.containsKey(notificationChannel2.getId())) {
                                    hashMap.put(notificationChannel2.getId(), notificationChannel2);
                                }
                            }
                        }
                        builder = new NotificationCompat.Builder(this, stringValue);
                    } else {
                        // Below API 26 the compat builder ignores the channel id.
                        builder = new NotificationCompat.Builder(this, stringValue);
                    }
                    builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title);
                    builder.setContentText(str6).setAutoCancel(true).setGroup(getPackageName()).setContentIntent(pendingIntent);
                    builder.setDefaults(-1);
                    builder.setPriority(2);
                    // Text over 50 characters gets BigTextStyle so the full message can be
                    // expanded.
                    if (str6 != null && str6.length() > 50) {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(str6));
                    }
                    // Id 0 is shared with showNotification, so only one push from this service is
                    // visible at a time.
                    notificationManager.notify(0, builder.build());
                    DebugLog.debug(DebugLog.callerTag(), "Push send..");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            Context instance;
            SharedPreferences prefs;
            String str7;
            long j;
            if (map.containsKey("retention_interval")) {
                // A missing or non-numeric "addons_count", "retention_interval" or
                // "message_format_version" throws NumberFormatException, which is not caught in
                // this method.
                int parseInt = Integer.parseInt(getStringValue(map, "addons_count"));
                long parseLong = Long.parseLong(getStringValue(map, "retention_interval"));
                String stringValue3 = getStringValue(map, "message_format");
                // Only version exactly 1.0 uses the stored count and time. Any other version shows
                // "message" unconditionally.
                if (Double.valueOf(getStringValue(map, "message_format_version")).doubleValue() == 1.0d) {
                    instance = MyApplication.getContext();
                    prefs = instance.getSharedPreferences("PREF_MCPE_ADDONS", 0);
                    // This method only reads these prefs. A stored time of 0 means the interval
                    // has always elapsed.
                    j = prefs.getLong("PREF_LAST_TIME_SEC", 0);
                    // New add-ons since the stored count: 120 sent with 115 stored gives 5.
                    int i2 = parseInt - prefs.getInt("PREF_ADDON_COUNT", 0);

                    str7 = stringValue3.replace("[COUNT]", String.valueOf(i2));
                    // Seconds, to match PREF_LAST_TIME_SEC and retention_interval. With a stored
                    // time of 1000 and an interval of 86400, a reminder can show only after 87400.
                    long currentTimeMillis = System.currentTimeMillis() / 1000;
                    String tag = DebugLog.callerTag();
                    StringBuilder sb = new StringBuilder();
                    sb.append("STAT ::: ");
                    sb.append(currentTimeMillis);
                    sb.append(" :: ");
                    sb.append(j);
                    sb.append(" :: ");
                    sb.append(parseLong);
                    sb.append(" :: ");
                    // Logged only: true once the retention interval has elapsed.
                    boolean z = true;
                    if (j + parseLong >= currentTimeMillis) {
                        z = false;
                    }
                    sb.append(z);
                    DebugLog.debug(tag, sb.toString());
                    // Only notify once the retention interval has passed and there are new add-ons
                    if (!(j + parseLong >= currentTimeMillis) && i2 > 0) {

                        showNotification(str7);
                    }
                } else {
                    showNotification(getStringValue(map, "message"));
                }
            } else {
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
        String title = null;
        String body = null;
        Map<String, String> data = null;
        // getNotification() is null for data-only messages. The resulting exception is swallowed,
        // and title and body stay null.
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
    public void onNewToken(String str) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + str);
        updateUserData(str);
    }
}
