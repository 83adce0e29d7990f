/*
 * Drives the app end to end under Robolectric with native graphics. launch starts StubServer
 * through Backend.start, builds SplashActivity, and replays the intent it started to build
 * MainActivity. It then selects each tab by index, lets settle run posted work, and has save draw
 * the window into a PNG and print the texts Backend.texts collects. When the screen system
 * property is set, open turns its value into an intent, which is built into its own activity and
 * saved the same way.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (not a test): mvn -B test -Plaunch. Starts the stand-in server, points the app at it,
 * launches SplashActivity under Robolectric, follows it into MainActivity, saves a PNG of each tab
 * under target/screens/ and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Runs before the splash is built so the network preferences already hold the local
        // server's URLs when the first requests go out.
        Backend.start();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and used to build MainActivity with the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String[] tabs = {"guides", "more", "search"};
        // The page index matches the tabs array (0 guides, 1 more, 2 search), and the names only
        // label the output.
        for (int page = 0; page < tabs.length; page++) {
            try {
                main.selectPage(page);
                settle();
            } catch (RuntimeException e) {
                // The Search tab stops at InterstitialAdManager.verifyIntegrity (expected here).
                System.out.println("== " + tabs[page] + " stopped: " + e);
            }
            // Saved even when selecting the page threw, so a stopped tab still leaves a picture of
            // what was drawn.
            save(main, tabs[page]);
        }
        // Set with -Dscreen=...; without it only the three tabs are captured.
        String screen = System.getProperty("screen");
        if (screen != null) {
            // Back on the first tab so the guide thumbnail exists for the guide case of open.
            main.selectPage(0);
            settle();
            Intent intent = open(main, screen);
            // Builds the class named by the intent's component so it receives that intent;
            // asSubclass throws ClassCastException if the class is not an Activity.
            Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            // Every non-alphanumeric becomes an underscore, so addon:a1 is saved as addon_a1.png.
            save(opened, screen.replaceAll("[^A-Za-z0-9]", "_"));
        }
    }

    /**
     * The intent a person's tap (or the app) starts for -Dscreen=addon:ID|guide|requests|event|ranking,
     * or any screen of the app's package with string extras: -Dscreen=ReviewActivity?EXTRA_ADDON_ID=a1,
     * -Dscreen=request.RequestAddonsFormActivity.
     */
    static Intent open(MainActivity main, String screen) throws ClassNotFoundException {
        // Splitting on ? and & turns ReviewActivity?EXTRA_ADDON_ID=a1 into [ReviewActivity,
        // EXTRA_ADDON_ID=a1].
        String[] parts = screen.split("[?&]");
        // A name ending in Activity is resolved inside MainActivity's package, so
        // request.RequestAddonsFormActivity reaches the sub-package.
        if (parts[0].endsWith("Activity")) {
            Intent intent = new Intent(main, Class.forName(MainActivity.class.getPackage().getName() + "." + parts[0]));
            for (int i = 1; i < parts.length; i++) {
                // The key is the text before the first '=' and the value the text after it, so
                // each extra part must contain '='.
                intent.putExtra(parts[i].substring(0, parts[i].indexOf('=')), parts[i].substring(parts[i].indexOf('=') + 1));
            }
            return intent;
        } else if (screen.startsWith("addon:")) {
            // Six is the length of "addon:", so addon:a1 puts a1 under ADDONID.
            return new Intent(main, AddonDetailActivity.class).putExtra("ADDONID", screen.substring(6));
        } else if (screen.equals("guide")) {
            ((View) main.findViewById(R.id.img_thumbnail).getParent()).performClick();
        } else if (screen.equals("requests")) {
            return new Intent(main, brarevo.minecraft.mods.spongebob.bikinibottom.request.RequestAddonsActivity.class);
        } else if (screen.equals("event")) {
            brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager.getInstance().openEventActivity(main, false);
        } else if (screen.equals("ranking")) {
            brarevo.minecraft.mods.spongebob.bikinibottom.event.EventManager.getInstance().openRankingActivity(main);
        }
        // The guide, event and ranking cases start their activity through the app, and the intent
        // is read back here; this gives null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Lets the background requests answer and the main looper run what they post. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms give background replies about two seconds, and each round runs
        // whatever they have posted to the main looper so far.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size, with ARGB_8888 for full color; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens, relative to the working directory, the first time it is needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        for (String text : Backend.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
