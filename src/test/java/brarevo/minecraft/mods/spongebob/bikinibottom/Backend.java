package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StubServer;

/** Starts the stand-in server once and points the app's settings at it. */
public final class Backend {

    private static StubServer server;

    public static String start() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        String url = server.url();
        System.setProperty("firebase.remoteconfig.url", url + "/config");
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
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the missing sign-in would store. */
    public static void logIn(String userId) {
        Context context = MyApplication.getContext();
        context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("PREF_USERID", userId).commit();
        context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putString("LOGIN_PROVIDER", "google").commit();
    }

    /** The texts a person sees under this view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
