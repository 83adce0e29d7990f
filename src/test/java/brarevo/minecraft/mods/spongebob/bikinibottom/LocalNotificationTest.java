/*
 * Tests the local alarm that posts a recommended add-on. MainActivity leaving the foreground
 * schedules it, a boot sets it again or fires it, and firing it posts an add-on not yet
 * downloaded, unless notifications are off or none are left. setUp points ApiClient at this test's
 * Application and zeroes ActivityLifecycleTracker's static start and stop counts, so that leaving
 * is counted from this test's activity alone. Downloads are recorded by writing ids into
 * DOWNLOADED_ADDONS, and alarms go through AlarmScheduler and Robolectric's alarm shadow.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.consent.AlarmScheduler;

/** The recommended-add-on notification the alarm brings when the app is left. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private Context context;
    private AlarmManager alarms;
    private NotificationManager notifications;
    /**
     * Kept across tests; its term day and alarm time are stored per context and read back through
     * it.
     */
    private final AlarmScheduler scheduler = AlarmScheduler.getInstance();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = MyApplication.getContext();
        // Robolectric makes a new Application per test; the app's singletons keep the first one.
        ApiClient.getInstance().setContext(context);
        // The tracker counts in static fields, which keep the activities earlier tests left open.
        for (String name : new String[]{"startedCount", "stoppedCount"}) {
            Field count = ActivityLifecycleTracker.class.getDeclaredField(name);
            count.setAccessible(true);
            count.setInt(null, 0);
        }
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    /** What the downloads of these add-ons store. */
    private void downloaded(String... ids) {
        // Each id gets its own key and a JSON body holding only the id; commit writes
        // synchronously, so the alarm's later read sees it.
        for (String id : ids) context.getSharedPreferences("DOWNLOADED_ADDONS", 0).edit().putString(id, "{\"id\":\"" + id + "\"}").commit();
    }

    /**
     * A three-day term and an alarm due now, then whatever alarm comes next is fired, which is
     * that one.
     */
    private void fireAlarmDueNow() {
        scheduler.setTermDay(context, 3);
        scheduler.scheduleAlarm(context, System.currentTimeMillis());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void leavingTheAppSetsTheAlarmThatPostsTheNextAddonNotDownloaded() throws Exception {
        // With a1 downloaded, the recommendation should move on to a2.
        downloaded("a1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The three-day term is set asynchronously at startup, and no alarm exists while the app
        // is in front.
        Backend.await(() -> scheduler.getTermDay(context) == 3);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Keeps the app in front for a second, so subtracting the foreground time would put the
        // trigger before left + 3 days and fail the check below.
        Thread.sleep(1000);
        long left = System.currentTimeMillis();
        main.pause().stop();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // At least three days from now, less one minute of slack.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 3 * DAY - 60_000);
        // The time the app was in front is added, not taken off.
        assertTrue(alarm.triggerAtTime - left + " ms", alarm.triggerAtTime > left + 3 * DAY);

        shadowOf(alarms).fireAlarm(alarm);
        Backend.await(() -> !posted().isEmpty());
        assertEquals("Jellyfish Fields Pack", shadowOf(posted().get(0)).getContentText());
        // The last saved intent of the content intent is the one opened; it carries the
        // recommended add-on id.
        Intent[] opens = shadowOf(posted().get(0).contentIntent).getSavedIntents();
        assertEquals("a2", opens[opens.length - 1].getStringExtra("ADDONID"));
    }

    /** A restart drops the alarm; the app's file keeps its time. */
    private void restart() {
        // Requires an alarm to be scheduled first; the boot broadcast reaches the app's receiver,
        // and idling runs it.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSetsAFutureAlarmAgainAndFiresAPastOne() throws Exception {
        // An alarm one day ahead is set again for the same time with nothing posted; one that is a
        // second overdue is fired at once, here with no downloads recorded.
        long later = System.currentTimeMillis() + DAY;
        scheduler.setTermDay(context, 3);
        scheduler.scheduleAlarm(context, later);
        restart();
        assertEquals(later, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertTrue(posted().isEmpty());

        scheduler.scheduleAlarm(context, System.currentTimeMillis() - 1000);
        restart();
        Backend.await(() -> !posted().isEmpty());
        assertEquals("Bikini Bottom World", shadowOf(posted().get(0)).getContentText());
    }

    @Test
    public void noNotificationWhenSwitchedOffOrWhenTheServerHasNoneLeft() throws Exception {
        context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE).edit().putBoolean("OVERVIEW_DISABLE", true).commit();
        fireAlarmDueNow();
        // The wait gives the fetch time to post; the assertion after it requires that nothing was
        // posted while OVERVIEW_DISABLE is true.
        Backend.await(() -> !posted().isEmpty());
        assertTrue(posted().isEmpty());

        context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE).edit().putBoolean("OVERVIEW_DISABLE", false).commit();
        // With all nine add-ons downloaded nothing is posted, and the alarm must be set again
        // about three days ahead.
        downloaded("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9");
        fireAlarmDueNow();
        Backend.await(() -> scheduler.getAlarmMs(context) > System.currentTimeMillis() + DAY);
        long delay = scheduler.getAlarmMs(context) - System.currentTimeMillis();
        // Within one minute of three days from now.
        assertTrue(String.valueOf(delay), Math.abs(delay - 3 * DAY) < 60_000);
        assertTrue(posted().isEmpty());
    }
}
