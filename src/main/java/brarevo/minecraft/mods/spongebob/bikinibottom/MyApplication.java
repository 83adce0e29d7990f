/*
 * Stores the application context in a static field for code that has no Context of its own. At
 * process start it also initializes Fresco and the preference store and registers the activity
 * tracker. The size tests read only the screen-size bits of the configuration.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.consent.PrefsStore;

/**
 * Keeps the application context for the static getters, and answers the screen-size tests the
 * screens use to pick their layouts.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getContext() is non-null for the initializers that follow and for anything
        // after onCreate.
        context = getApplicationContext();
        Fresco.initialize(this);
        PrefsStore.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Both large and xlarge screens count, because the size bits are compared with >=.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isSmallTablet(Context context) {
        // Matches only the large size, so it differs from isTablet just on xlarge screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
