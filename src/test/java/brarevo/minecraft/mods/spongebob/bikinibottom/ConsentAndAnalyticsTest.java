package brarevo.minecraft.mods.spongebob.bikinibottom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.AlarmScheduler;
import app.consent.ValueConverter;

/** The consent form's choices and what they store and send; the search and non-text analytics events. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndAnalyticsTest {

    private Context context;
    /**
     * Set by openForm and used by choose.
     */
    private WebView page;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        context = MyApplication.getContext();
        ApiClient.getInstance().setContext(context);
        // Both event logs persist across tests and are cleared so each test sees only its own
        // events.
        Answers.getLoggedEvents().clear();
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    @After
    public void tearDown() {
        // The consent stand-in is a singleton over the first test's preferences: leave no choice behind.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private Dialog openForm() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The form shows up some time after MainActivity starts, so the test waits for it.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog form = ShadowDialog.getLatestDialog();
        // The page is the first child of the dialog's content frame.
        page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(page).getWebViewClient();
        return form;
    }

    /** What the page does when a choice is tapped. */
    private boolean choose(String status) {
        // The URL a choice loads; a true return means the client handled it instead of letting the
        // page load it.
        boolean consumed = client.shouldOverrideUrlLoading(page, "consent://consent/?action=dismiss&status=" + status);
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    @Test
    public void formGetsItsArgumentsAndAPersonalizedChoiceIsKept() throws Exception {
        Dialog form = openForm();
        // Finishing the page makes the client load a javascript: URL that calls setUpConsentDialog
        // with the form's arguments.
        client.onPageFinished(page, ApiClient.getInstance().getConsentUrl());
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:setUpConsentDialog("));
        // The call's single argument is JSON whose args.info is itself a JSON string, hence two
        // parses; length minus one cuts off the closing parenthesis.
        JSONObject info = new JSONObject(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)).getJSONObject("args").getString("info"));
        assertEquals(context.getString(R.string.app_name), info.getString("app_name"));
        assertTrue(info.getBoolean("offer_personalized") && info.getBoolean("offer_non_personalized") && !info.getBoolean("offer_ad_free"));
        assertEquals(ApiClient.getInstance().getPolicyUrl(), info.getString("app_privacy_url"));
        // The icon is embedded as a base64 PNG data URI.
        assertTrue(info.getString("app_icon").startsWith("data:image/png;base64,"));
        // The page reports it has loaded: that message is no page to open.
        assertTrue(client.shouldOverrideUrlLoading(page, "consent://consent/?action=load_complete"));
        assertTrue(form.isShowing());

        // Keeps the old list so the check below can see it was replaced after the choice.
        List<?> ads = AdsManager.getInstance().nativeAds;
        assertTrue(choose("personalized"));
        assertFalse(form.isShowing());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(context).getConsentStatus());
        assertTrue(prefs().getBoolean("EEA_CHECKED", false));
        assertNotSame(ads, AdsManager.getInstance().nativeAds);
        assertEquals(3, AdsManager.getInstance().nativeAds.size());

        // A second start must not show the form again: every dialog shown is the first form or a
        // progress dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(shown.toString(), shown == form || shown instanceof ProgressDialog);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nonPersonalizedAsksASignedInUserAndAdsAskForNoPersonalization() throws Exception {
        Backend.logIn("u31");
        Dialog form = openForm();
        assertTrue(choose("non_personalized"));
        assertFalse(form.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(context).getConsentStatus());
        // networkExtras is private and is read by reflection to see the extras the built request
        // carries.
        Field extras = AdRequest.class.getDeclaredField("networkExtras");
        extras.setAccessible(true);
        Map<Class<?>, Bundle> sent = (Map<Class<?>, Bundle>) extras.get(AdsManager.getInstance().buildAdRequest());
        // npa set to "1" in the AdMob adapter extras asks for non-personalized ads.
        assertEquals("1", sent.get(AdMobAdapter.class).getString("npa"));

        // For the signed-in user, the non-personalized choice opens a second dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != form && prompt.isShowing());
        prompt.findViewById(R.id.btn_confirm).performClick();
        assertTrue(prefs().getBoolean("EEA_CHECKED", false));
        assertTrue(ApiClient.getInstance().isSessionValid());
    }

    @Test
    public void openingSearchLogsItsSearchToBoth() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so only the events from the tab click are counted.
        Answers.getLoggedEvents().clear();
        try {
            // The click is expected to throw at the integrity check, and fail marks a run where it
            // does not.
            main.findViewById(R.id.tab_search).performClick();
            fail("the integrity check passed");
        } catch (RuntimeException expected) {
            // The Search tab stops at the integrity check, after its first search.
        }
        // The first Answers event is the search, with an empty query because nothing was typed.
        assertEquals("search", Answers.getLoggedEvents().get(0).getName());
        assertEquals("", Answers.getLoggedEvents().get(0).getCustomAttributes().get("query"));
        // The custom search is the last Firebase event, and its keyword is empty as well.
        FirebaseAnalytics.Event search = FirebaseAnalytics.getLoggedEvents().get(FirebaseAnalytics.getLoggedEvents().size() - 1);
        assertEquals("custom_search", search.name);
        assertEquals("", search.params.getString("keyword"));
    }

    @Test
    public void aWordWhereANumberBelongsConvertsToTheFallback() {
        // A word where an Integer belongs gives 0, and a version string where a map belongs gives
        // null.
        assertEquals(Integer.valueOf(0), ValueConverter.convert("n/a", Integer.class));
        assertEquals(null, ValueConverter.convert("1.16.0", HashMap.class));
    }

    @Test
    public void alarmFiredOfflineLogsTheServerErrorWithItsCode() throws Exception {
        // Scheduled one second in the past, so the alarm is due when the receiver runs.
        AlarmScheduler.getInstance().scheduleAlarm(context, System.currentTimeMillis() - 1000);
        // With no active network, the server request fails.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The error is the second entry in both logs, so the test waits for a second Firebase
        // event.
        Backend.await(() -> FirebaseAnalytics.getLoggedEvents().size() > 1);
        AnswersEvent<?> error = Answers.getLoggedEvents().get(1);
        assertEquals("local_noti_server_error", error.getName());
        // The code is "0" because no server answered.
        assertEquals("0", error.getCustomAttributes().get("code"));
        FirebaseAnalytics.Event sent = FirebaseAnalytics.getLoggedEvents().get(1);
        assertEquals("custom_local_noti_server_error", sent.name);
        assertEquals("0", sent.params.getString("code"));
    }
}
