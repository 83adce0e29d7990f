/*
 * Shared helpers for the Robolectric tests. start brings up one StubServer per JVM and writes its
 * URL into the app's network preferences. The other methods drive the main looper, store a
 * signed-in user, collect visible texts and make the guide screen's player report ready. The
 * server is held in a static field, so later calls to start reuse it and only rewrite the
 * preferences; tests that change those preferences call start again to put them back.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StubServer;

/** Starts the stand-in server once and points the app's settings at it. */
public final class Backend {

    /**
     * Null until the first start and never cleared, so one server serves every test in the JVM.
     */
    private static StubServer server;

    public static String start() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        String url = server.url();
        // The config path goes into a system property, not the preferences, and is set on every
        // call.
        System.setProperty("firebase.remoteconfig.url", url + "/config");
        // All four URLs are rewritten on each call, which is how a test that pointed PREF_API_URL
        // elsewhere restores it; commit writes synchronously, so the next request sees them. The
        // API and event URLs share the /5 path.
        MyApplication.getContext().getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit()
                .putString("PREF_CATALOG_URL", url)
                .putString("PREF_API_URL", url + "/5")
                .putString("PREF_BASE_URL", url + "/1")
                .putString("PREF_EVENT_URL", url + "/5")
                .commit();
        return url;
    }

    /** Runs the main looper while background requests answer, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds; the condition is checked before each
        // round, so a condition that already holds returns at once. A timeout does not throw, and
        // the caller's assertion reports it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle, so work posted after the condition became true still runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the missing sign-in would store. */
    public static void logIn(String userId) {
        Context context = MyApplication.getContext();
        // The user id goes into NETWORK_PREF beside the URLs, and the provider goes into
        // PREF_MCPE_ADDONS.
        context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_USERID", userId).commit();
        context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", "google").commit();
    }

    /** The texts a person sees under this view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is hidden or gone hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, and TextView subclasses such as Button and EditText count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked depth first in child order, so texts come out in layout-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The system's connectivity broadcast lets the guide screen's player load its page, which then
     * reports through its bridge that the API and the player are ready. Returns the player's page.
     */
    public static WebView playerReady(Activity screen) {
        // The broadcast reaches receivers the screen registered, and idling delivers it.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = findWebView(screen.findViewById(R.id.youtube_player_view));
        // The bridge is fetched under the interface name the page's script calls.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        // The API-ready message is sent first, then the player-ready message.
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /**
     * Depth-first search for the first WebView at or under view; returns null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
