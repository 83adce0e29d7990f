/*
 * Turns alarm and boot broadcasts into a recommendation notification and keeps the alarm cycle
 * going. onReceive filters the broadcast, and fetchAndNotify checks the user's opt-out and starts
 * AddonFetchThread, which sends the locally stored review ids to ApiClient.recommend.
 * NotificationResponseHandler parses the reply and may download an image, then postNotification
 * hands the result to showNotification on the main thread. showNotification registers the next
 * alarm through AlarmScheduler after each attempt. Its delete intent targets this receiver with no
 * extras, which onReceive treats as a user dismissal, and a 550 reply reschedules the alarm for
 * the number of seconds the server sends.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.consent.AlarmScheduler;
import app.consent.AnalyticsTracker;
import app.reviews.AdHelper;
import app.consent.JsonUtils;
import app.consent.DebugLog;
import app.reviews.Review;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

	/** Event parameters carrying the message of the given exception. */
	private static Map errorParams(Exception e) {
		Map params = new HashMap();
		params.put("error", String.valueOf(e.getLocalizedMessage()));
		return params;
	}

	private void fetchAndNotify(final Context context, final String fallbackTitle, final String fallbackMessage) {

		try {
			// A true OVERVIEW_DISABLE flag in the NOTIFICATIONS preferences stops here, before any
			// network work starts.
			boolean isOff = context.getSharedPreferences("NOTIFICATIONS",
				Context.MODE_PRIVATE).getBoolean("OVERVIEW_DISABLE", false);
			if (isOff) {
				DebugLog.debug(DebugLog.callerTag(), "Not send recommend notification.. because off..");
				AnalyticsTracker.getInstance().logEvent("local_noti_off", null);
				return;
			}
			// The fetch runs on its own thread, so this method returns at once and the
			// notification appears later from the response callback.
			new AddonFetchThread(this, context).start();
		} catch (Exception e) {
			e.printStackTrace();

			AnalyticsTracker.getInstance().logEvent("local_noti_fired_exception", errorParams(e));

			// The default title and body are shown only when both are non-null; the fetch is not
			// retried.
			if (fallbackTitle != null && fallbackMessage != null)
				showNotification(context, fallbackTitle, fallbackMessage, null, null);
		}

	}


	public void showNotification(Context context, String title, String message, Bitmap largeIcon, String addonIdDirectConnect) {
		// Id 0 together with the package-name tag makes each new notification replace the previous
		// one.
		int NOTIFICATION_ID = 0;
		try {

			SharedPreferences settings = context.getSharedPreferences("LOCAL_NOTIFICATION_MANAGER",
				Context.MODE_PRIVATE);
			// Every call wipes the LOCAL_NOTIFICATION_MANAGER preferences, and commit writes the
			// change synchronously.
			settings.edit().clear().commit();

			Intent intent = new Intent(context, MainActivity.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack
			stackBuilder.addParentStack(MainActivity.class);
			// Adds the Intent to the top of the stack
			stackBuilder.addNextIntent(intent);
			// With an addon id, a tap opens AddonDetailActivity above MainActivity, so leaving the
			// detail screen returns to the main screen.
			if (addonIdDirectConnect != null) {
				DebugLog.debug(DebugLog.callerTag(),
					"LocalNotification Direct connect to addonId " + addonIdDirectConnect);

				Intent intentAddon = new Intent(context, AddonDetailActivity.class);
				intentAddon.putExtra("ADDONID", addonIdDirectConnect);
				stackBuilder.addNextIntent(intentAddon);
			}
			// Gets a PendingIntent containing the entire back stack
			PendingIntent contentIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			// This intent carries no extras, so when the user swipes the notification away
			// onReceive takes its cancel-by-user branch and re-registers the alarm.
			Intent receiverIntent = new Intent(context, AlarmReceiver.class);

			PendingIntent deleteIntent = PendingIntent
				.getBroadcast(context, 0, receiverIntent, 0);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (title == null) title = "New Addons comes";

			if (message == null) message = "New Addons comes for you";

			// One channel per app, keyed by the package name; its display name follows the latest
			// title because setName runs on every call.
			String CHANNEL_ID = context.getPackageName();
			String CHANNEL_NAME = title;

			HashMap<String, NotificationChannel> notificationChannels = new HashMap<>();

			NotificationCompat.Builder mBuilder;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = mNotificationManager
					.getNotificationChannel(CHANNEL_ID);

				if (notificationChannel == null) {
					notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
						NotificationManager.IMPORTANCE_DEFAULT);
				}
				notificationChannel.setName(CHANNEL_NAME);

				mNotificationManager.createNotificationChannel(notificationChannel);
				notificationChannels.put(CHANNEL_ID, notificationChannel);

				// Active notifications are only logged here and gathered into
				// notificationChannels; the builder below uses CHANNEL_ID alone.
				StatusBarNotification[] statusBarNotifications = mNotificationManager
					.getActiveNotifications();

				if (statusBarNotifications != null) {
					for (StatusBarNotification statusBarNotification : statusBarNotifications) {
						DebugLog.debug(DebugLog.callerTag(), "Notification Channels : " + statusBarNotification
							.getNotification().getChannelId());

						NotificationChannel activeChannel = mNotificationManager
							.getNotificationChannel(
								statusBarNotification.getNotification().getChannelId());

						DebugLog.debug(DebugLog.callerTag(),
							"Notification Channels detail : " + activeChannel.getName()
								+ " : " + activeChannel.getDescription());

						if (!notificationChannels.containsKey(activeChannel.getId())) {
							notificationChannels.put(activeChannel.getId(),
								activeChannel);
						}
					}
				}

				mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

			} else {

				mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

			}

			mBuilder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(CHANNEL_NAME)
				.setContentText(message)
				.setAutoCancel(true)
				.setChannelId(CHANNEL_ID)
				.setDeleteIntent(deleteIntent)
				.setContentIntent(contentIntent);

			NotificationCompat.Style style;

			// A downloaded image gets the big-picture style with the message as its summary;
			// otherwise text longer than 50 characters, such as 51, expands as big text, and
			// shorter text gets no style.
			if (largeIcon != null) {
				mBuilder.setLargeIcon(largeIcon);
				style = new NotificationCompat.BigPictureStyle()
					.bigPicture(largeIcon)
					.bigLargeIcon((Bitmap) null)
					.setSummaryText(message);
				mBuilder.setStyle(style);
			} else if (message.length() > 50) {
				style = new NotificationCompat.BigTextStyle()
					.bigText(message);
				mBuilder.setStyle(style);
			}

			mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

			mNotificationManager.notify(CHANNEL_ID, NOTIFICATION_ID, mBuilder.build());

			Map params = new HashMap();
			params.put("title", CHANNEL_NAME);
			params.put("desc", message);
			params.put("addonId", String.valueOf(addonIdDirectConnect));
			AnalyticsTracker.getInstance().logEvent("local_noti_send_real", params);
		} catch (Exception e) {
			e.printStackTrace();
			AnalyticsTracker.getInstance().logEvent("local_noti_send_real_xception", errorParams(e));
		}
		// Placed outside the try, so the next alarm is registered even when building or posting
		// the notification failed.
		AlarmScheduler.getInstance().registerAlarm(context, 0);
	}

	public void postNotification(final Context context, final String finalTitle,
		final String finalMessage, final Bitmap finalLargeIcon, final String addonId) {

		// showNotification runs on the main looper rather than the calling thread, after this
		// method has returned.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				showNotification(context, finalTitle, finalMessage,
					finalLargeIcon, addonId);
			}
		});
	}

	class AddonFetchThread extends Thread {

		final AlarmReceiver alarmReceiver;
		final Context context;

		AddonFetchThread(AlarmReceiver alarmReceiver, Context context) {
			this.alarmReceiver = alarmReceiver;
			this.context = context;
		}

		@Override
		public void run() {
			List<Review> reviews = AdHelper.getReviews(context);

			ArrayList<Map> downloads = new ArrayList<>();

			for (Review review : reviews) {
				Map map = new HashMap();
				map.put("addonid", review.getId());
				map.put("updated", review.getUpdated());
				downloads.add(map);

				// The size check comes after the add, so the list holds at most 101 entries: after
				// the 101st add the size is 101 and the loop stops.
				if (downloads.size() > 100) break;
			}

			HashMap map = new HashMap();

			map.put("downloaded", downloads);
			long lastShown = AlarmScheduler.getInstance().getCurrentMs(context);

			// last_shown is sent only when AlarmScheduler holds a positive stored time.
			if (lastShown > 0L) {
				map.put("last_shown", lastShown);
				DebugLog.debug(DebugLog.callerTag(), "localNotification] last shown " + lastShown);
			}

			ApiClient.getInstance()
				.recommend(map, new NotificationResponseHandler(this));
		}

		class NotificationResponseHandler implements ApiClient.ResponseCallback {

			final AddonFetchThread fetchThread;

			NotificationResponseHandler(AddonFetchThread addonFetchThread) {
				fetchThread = addonFetchThread;
			}

			@Override
			public void onResult(boolean isSuccess, String fallbackMessage, Object response) {

				DebugLog.debug(DebugLog.callerTag(), "LocalNotification Result : " + response);

				// The callback's second argument serves as the default title; message stays null
				// unless the reply supplies one, and showNotification then substitutes its own
				// defaults.
				String title = fallbackMessage, message = null;
				String addonId = null;
				Bitmap largeIcon = null;

				if (isSuccess) {
					try {
						Map<String, Object> resultMap = JsonUtils.jsonObjectToMap((JSONObject) response);

						if (resultMap.containsKey("title")) {
							title = String.valueOf(resultMap.get("title"));
						}

						if (resultMap.containsKey("body")) {
							message = String.valueOf(resultMap.get("body"));
						}

						// Inside content, id selects the addon to open, title fills the message
						// only when the reply has no top-level body, and url points to the
						// picture.
						if (resultMap.containsKey("content")) {
							Map map = (Map) resultMap.get("content");

							if (map.containsKey("id")) {
								addonId = String.valueOf(map.get("id"));
							}

							try {
								if (map.containsKey("title") && !resultMap.containsKey("body")) {
									message = String.valueOf(map.get("title"));
								}

								if (map.containsKey("url")) {
									// The image is fetched synchronously on the thread running
									// this callback; a failure here is logged but keeps the title,
									// message and addon id already read.
									String imageUrl = String.valueOf(map.get("url"));
									URL url = new URL(imageUrl);
									HttpURLConnection connection = (HttpURLConnection) url
										.openConnection();
									connection.setDoInput(true);
									connection.connect();
									try (InputStream input = connection.getInputStream()) {
										largeIcon = BitmapFactory.decodeStream(input);
									} finally {
										connection.disconnect();
									}
								}
							} catch (Exception e) {
								AnalyticsTracker.getInstance().logEvent("local_noti_exception_parsing",
									errorParams(e));
								e.printStackTrace();
							}

						}
					} catch (Exception e) {
						AnalyticsTracker.getInstance().logEvent("local_noti_exception_parsing",
							errorParams(e));
						e.printStackTrace();
						// A failure in the outer parse drops the addon id, so the notification
						// opens only MainActivity; any title or message read before the failure is
						// kept.
						addonId = null;
					}
					alarmReceiver.postNotification(fetchThread.context, title, message, largeIcon,
						addonId);
				} else {

					DebugLog.debug(DebugLog.callerTag(), "Fallback.. " + response);
					try {
						JSONObject jsonObject = (JSONObject) response;
						Map<String, Object> map = JsonUtils.jsonObjectToMap(jsonObject);

						// With code 550 the message field is read as a delay in seconds: 3600
						// schedules the alarm at now plus 3,600,000 ms, and no notification is
						// shown in this branch.
						if (map.containsKey("code") && Integer.parseInt(String.valueOf(map
							.get("code"))) == 550) {
							int after = Integer.parseInt(String.valueOf(map.get("message")));
							AlarmScheduler.getInstance().scheduleAlarm(fetchThread.context,
								System.currentTimeMillis() + after * 1000);
							Gson gson = new Gson();
							AnalyticsTracker.getInstance().logEvent("Local Notification Fallback",
								gson.fromJson("{'after':'" + after + "'}", Map.class));

						} else {
							AnalyticsTracker.getInstance()
								.logEvent("local_noti_server_error", map);
						}
					} catch (Exception e) {
						AnalyticsTracker.getInstance()
							.logEvent("local_noti_server_error_exception", null);
						e.printStackTrace();
					}

				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A null intent is ignored without touching the alarm.
		if (intent == null)
		{
			return;
		}

		String fallbackTitle = AlarmScheduler.getInstance().getDefaultTitle(context);
		String fallbackMessage =  AlarmScheduler.getInstance().getDefaultBody(context);

		// After a reboot the stored alarm time decides: zero or less cancels, a future time is
		// re-registered with scheduleAlarm, and a past time fires the fetch immediately.
		if (intent.getAction() != null
			&& intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {

			long millis = AlarmScheduler.getInstance().getAlarmMs(context);
			if (millis <= 0L) {
				AnalyticsTracker.getInstance().logEvent("local_noti_restart_reset", null);
				AlarmScheduler.getInstance().cancelAlarm(context);
				return;
			} else if (System.currentTimeMillis() < millis) {
				AlarmScheduler.getInstance().scheduleAlarm(context, millis);
				int secondsLeft = (int) ((millis - System.currentTimeMillis()) / 1000);
				AnalyticsTracker.getInstance()
					.logEvent("local_noti_restart_register", null);
				DebugLog.debug(DebugLog.callerTag(), "Alarm Test.. Re-register .. after " + secondsLeft);
				return;
			} else {
				AnalyticsTracker.getInstance().logEvent("local_noti_restart_fire", null);
				DebugLog.debug(DebugLog.callerTag(), "Alarm Test.. Fire now.. ");
			}
		} else {
			// The notification's delete intent has no extras and lands here; it cancels the
			// current alarm and registers a fresh one via registerAlarm(context, 0).
			if (intent.getExtras() == null) {
				AnalyticsTracker.getInstance()
					.logEvent("local_noti_fired_cancel_by_user", null);
				AlarmScheduler.getInstance().cancelAlarm(context);
				AlarmScheduler.getInstance().registerAlarm(context, 0);
				return;
			}

			boolean forRecommend = intent.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false);

			// A scheduled alarm must carry WAKE_FROM_ADDON_ALARM; a term day of -999 or a negative
			// stored alarm time also ends processing.
			if (!forRecommend || AlarmScheduler.getInstance().getTermDay(context) == -999) {
				return;
			}

			if (AlarmScheduler.getInstance().getAlarmMs(context) < 0L)
			{
				return;
			}

			AnalyticsTracker.getInstance().logEvent("local_noti_fire", null);
		}

		// Reached for a due boot alarm or an accepted scheduled alarm; the defaults were read
		// before branching so fetchAndNotify has a fallback.
		fetchAndNotify(context, fallbackTitle, fallbackMessage);

	}

}
