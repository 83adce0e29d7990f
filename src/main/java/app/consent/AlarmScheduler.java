/*
 * Keeps a one-shot wake-up alarm and its notification text in a small JSON settings file in the
 * app's files directory, and schedules or cancels that alarm through AlarmManager. Every getter
 * and setter goes through loadSettings or saveSetting, which read or rewrite the whole file, so
 * the file is the only shared state and the singleton holds none. registerAlarm reads the stored
 * term in days, turns it into an absolute time with computeAlarmTime and passes it to
 * scheduleAlarm. cancelAlarm undoes the alarm and clears the stored times.
 */
package app.consent;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.AlarmReceiver;

public class AlarmScheduler {
    private static AlarmScheduler instance;

    /**
     * Reads the file again on each call. When the key is absent, the default is converted instead,
     * so callers get the same type either way. Numbers read from a raw Gson map arrive as Double,
     * which is why every value passes through ValueConverter.convert.
     */
    private <T> T readSetting(Context context, String key, Object defaultValue, Class<T> classOfT) {
        Map<String, Object> map = loadSettings(context);
        return !map.containsKey(key) ? ValueConverter.convert(defaultValue, classOfT) : ValueConverter.convert(map.get(key), classOfT);
    }

    /**
     * Never returns null: a missing file, an unreadable file or JSON that fails to parse all give
     * an empty map, and parse errors are only printed.
     */
    private Map loadSettings(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        HashMap settings = new HashMap();
        File file = new File(dir, "notification.json");
        if (!file.exists()) {
            return settings;
        }
        String json = readFile(file);
        if (json == null) {
            return settings;
        }
        try {
            Map loaded = new Gson().fromJson(json, Map.class);
            if (loaded != null) {
                settings.putAll(loaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Creates the instance on first call. It is synchronized so two threads cannot create separate
     * instances.
     */
    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    /**
     * Reads, changes and rewrites the whole file: the current map is loaded, one key changes and
     * everything is written back. A null value removes the key, which is how cancelAlarm clears
     * the stored times.
     */
    private void saveSetting(Context context, String key, Object value) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.putAll(loadSettings(context));
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        writeFile(new File(dir, "notification.json"), new Gson().toJson(map));
    }

    /**
     * Joins the lines with their line breaks dropped, which leaves JSON intact. Returns null on a
     * read error, which loadSettings treats like a missing file.
     */
    private static String readFile(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                } else {
                    fis.close();
                    return sb.toString();
                }
            }
        } catch (FileNotFoundException fne) {
            DebugLog.debug(DebugLog.callerTag(), "File not found: " + fne.toString());
        } catch (IOException ioe) {
            DebugLog.debug(DebugLog.callerTag(), "Can not read file: " + ioe.toString());
        }
        return null;
    }

    /**
     * Overwrites the file. Failures are only logged, so callers cannot tell that a save failed.
     */
    private static void writeFile(File file, String text) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            bw.write(text);
            bw.close();
        } catch (FileNotFoundException fne) {
            DebugLog.debug(DebugLog.callerTag(), "File not found: " + fne.toString());
        } catch (IOException ioe) {
            DebugLog.debug(DebugLog.callerTag(), "Can not write file: " + ioe.toString());
        }
    }

    /**
     * A termDay of -999 is getTermDay's unset value and gives 0, which registerAlarm takes as no
     * alarm. Otherwise the result is now plus termDay days, with milliseconds zeroed, plus the
     * extra seconds. Example: now 10:15:30.250, termDay 3 and seconds 60 give 10:16:30.000 three
     * days later, returned as epoch milliseconds.
     */
    public long computeAlarmTime(Context ctx, int termDay, int seconds) {
        if (termDay == -999) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        DebugLog.debug(DebugLog.callerTag(), "DATE :: Now : " + calendar.getTime());
        calendar.add(Calendar.DATE, termDay);
        calendar.set(Calendar.MILLISECOND, 0);
        DebugLog.debug(DebugLog.callerTag(), "DATE :: Next : " + calendar.getTime());
        if (seconds != 0) {
            calendar.add(Calendar.SECOND, seconds);
            DebugLog.debug(DebugLog.callerTag(), "DATE :: TIME : " + calendar.getTime());
        }
        return calendar.getTime().getTime();
    }

    public String getDefaultBody(Context ctx) {
        String body = readSetting(ctx, "DEFAULT_BODY", null, String.class);
        DebugLog.debug(DebugLog.callerTag(), "body " + body);
        return body;
    }

    public String getDefaultTitle(Context ctx) {
        String title = readSetting(ctx, "DEFAULT_TITLE", null, String.class);
        DebugLog.debug(DebugLog.callerTag(), "title " + title);
        return title;
    }

    /**
     * Returns -1 when no alarm time is stored, for example after cancelAlarm.
     */
    public long getAlarmMs(Context ctx) {
        long ms = readSetting(ctx, "ALARM_MS", -1, Long.TYPE).longValue();
        DebugLog.debug(DebugLog.callerTag(), "alarm ms " + ms);
        return ms;
    }

    public long getCurrentMs(Context ctx) {
        long ms = readSetting(ctx, "CURRENT_MS", -1, Long.TYPE).longValue();
        DebugLog.debug(DebugLog.callerTag(), "registerd ms " + ms);
        return ms;
    }

    public int getTermDay(Context ctx) {
        DebugLog.debug(DebugLog.callerTag(), "check.. " + readSetting(ctx, "TERM_DAY", -999, Integer.TYPE));
        return readSetting(ctx, "TERM_DAY", -999, Integer.TYPE).intValue();
    }

    /**
     * The intent, its extra and request code 100 match those in scheduleAlarm, so the
     * PendingIntent equals the registered one and the cancel reaches it. It also dismisses all of
     * this app's notifications, then removes both stored times. Any exception is printed and
     * swallowed.
     */
    public void cancelAlarm(Context ctx) {
        try {
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(ctx, 100, intent, 0));
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            saveSetting(ctx, "CURRENT_MS", null);
            saveSetting(ctx, "ALARM_MS", null);
            DebugLog.debug(DebugLog.callerTag(), "Alarm Test.. " + "reset..");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDefaultTitle(Context ctx, String title) {
        saveSetting(ctx, "DEFAULT_TITLE", title);
    }

    public void setDefaultBody(Context ctx, String body) {
        saveSetting(ctx, "DEFAULT_BODY", body);
    }

    /**
     * Ignores zero and negative values, so a stored term is always positive and never collides
     * with the -999 unset value.
     */
    public void setTermDay(Context ctx, int days) {
        if (days > 0) {
            DebugLog.debug(DebugLog.callerTag(), "check.. set " + days);
            saveSetting(ctx, "TERM_DAY", days);
        }
    }

    /**
     * ms is an absolute wall-clock time in epoch milliseconds, and RTC_WAKEUP wakes the device to
     * deliver it.
     */
    public void scheduleAlarm(Context ctx, long ms) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 100, intent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching PendingIntent first leaves at most one such alarm pending.
        am.cancel(sender);
        am.set(AlarmManager.RTC_WAKEUP, ms, sender);
        long now = System.currentTimeMillis();
        // Records when the alarm was set and when it will fire. Each save rewrites the settings
        // file.
        saveSetting(ctx, "CURRENT_MS", now);
        saveSetting(ctx, "ALARM_MS", ms);
        DebugLog.debug(DebugLog.callerTag(), "Alarm Test.. " + "set.." + now + " :: " + ms);
    }

    /**
     * Schedules nothing unless a term was stored. The seconds are added on top of the day offset.
     */
    public void registerAlarm(Context ctx, int seconds) {
        int days = getTermDay(ctx);
        DebugLog.debug(DebugLog.callerTag(), "Local Notification Register requested.." + (days != -999) + " :: " + days);
        if (days != -999) {
            long ms = computeAlarmTime(ctx, days, seconds);
            if (ms != 0) {
                scheduleAlarm(ctx, ms);
            }
        }
    }
}
