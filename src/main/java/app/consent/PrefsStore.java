/*
 * Singleton that writes typed values into the private preferences file my_prefs. init must run
 * before put, because the editor and Gson are created there.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefsStore {
    private static PrefsStore instance;
    private SharedPreferences.Editor editor;
    private Gson gson;
    private SharedPreferences prefs;

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    /**
     * Stores the raw IEEE bits as a long so the value comes back exactly. A reader must convert it
     * back with Double.longBitsToDouble. For example, 1.0 is stored as 0x3FF0000000000000.
     */
    private void putDouble(final String key, final double value) {
        this.editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public void init(Context context) {
        this.prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        this.gson = new Gson();
    }

    /**
     * A null object is ignored and nothing is written. Types without their own editor method are
     * stored as Gson JSON strings. commit writes synchronously on each call, and returning this
     * allows chained puts.
     */
    public PrefsStore put(final String key, final Object object) {
        if (object != null) {
            if (object instanceof Integer) {
                this.editor.putInt(key, ((Integer) object).intValue());
            } else if (object instanceof Boolean) {
                this.editor.putBoolean(key, ((Boolean) object).booleanValue());
            } else if (object instanceof Float) {
                this.editor.putFloat(key, ((Float) object).floatValue());
            } else if (object instanceof String) {
                this.editor.putString(key, (String) object);
            } else if (object instanceof Long) {
                this.editor.putLong(key, ((Long) object).longValue());
            } else if (object instanceof Double) {
                putDouble(key, ((Double) object).doubleValue());
            } else {
                this.editor.putString(key, this.gson.toJson(object));
            }
            this.editor.commit();
        }
        return this;
    }
}
