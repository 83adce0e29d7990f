package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.reviews.AppFlags;

import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

/**
 * Process-wide singleton. Its context and handler are empty until initialize sets them, and every
 * dialog path reads them afterwards.
 */
public class ConsentManager {

    private static ConsentManager instance;
    public Context context;
    public Handler handler;

    /**
     * Builds a javascript: URL that calls the named page function with one object, nesting the
     * JSON as a string. callJs("f", "{\"a\":1}") gives
     * javascript:f({"args":{"info":"{\"a\":1}"}}), so the page receives args.info as text that it
     * must parse itself.
     */
    private static String callJs(String functionName, String argumentsJson) {
        Map<String, String> innerMap = new HashMap<>();
        innerMap.put("info", argumentsJson);

        Map<String, Map<String, String>> argumentsMap = new HashMap<>();
        argumentsMap.put("args", innerMap);

        return String.format("javascript:%s(%s)", functionName, new Gson().toJson(argumentsMap));
    }

    /**
     * Draws the launcher icon into an ARGB bitmap at its intrinsic size and encodes it as a PNG
     * data URI, so the page can show it without a file. The drawable must report a positive width
     * and height, because createBitmap rejects zero or negative sizes. The quality value of 100
     * has no effect, since PNG is lossless.
     */
    private static String getAppIconDataUri(Context context) {
        Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT output contains line breaks; they travel inside the JSON string.
        return "data:image/png;base64,".concat(Base64.encodeToString(imageBytes, Base64.DEFAULT));
    }

    /**
     * Returns the application label as the launcher shows it.
     */
    private static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Created lazily under the class lock; the instance holds no context until initialize is
     * called.
     */
    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    /**
     * Shape of the JSON read from the "consent_string" preference and sent to the page as
     * consent_info. The SerializedName keys decide both the names that are parsed and the names
     * that are emitted.
     */
    private static class ConsentState {
        @SerializedName("plat")
        private final String plat = getPlatform();

        public String getPlatform() {
            return "android";
        }

        @SerializedName("version")
        private final String version = "1.0.2";
        @SerializedName("providers")
        private HashSet<AdProvider> providers = new HashSet<>();
        /**
         * These initial values are the defaults when no string is stored: empty provider sets,
         * UNKNOWN status and every flag false.
         */
        @SerializedName("consent_state")
        private ConsentStatus consentState = ConsentStatus.UNKNOWN;
        @SerializedName("tag_for_under_age_of_consent")
        private Boolean tagForUnderAgeOfConsent = false;
        @SerializedName("consented_providers")
        private HashSet<AdProvider> consentedProviders = new HashSet<>();
        @SerializedName("has_any_npa_wp")
        private boolean hasAnyNpaWp = false;
        @SerializedName("is_request_in_eea_or_unknown")
        private boolean requestInEeaOrUnknown = false;
        @SerializedName("pub_ids")
        private HashSet<String> pubIds = new HashSet<>();
        @SerializedName("raw_response")
        private String rawResponse = "";

        /**
         * Gson uses this no-argument constructor, so the field initializers above also fill in any
         * key missing from the stored JSON.
         */
        ConsentState() {
        }
    }

    /**
     * Saves the context that every later path uses. checkEeaConsent casts it to Activity, so an
     * Activity has to be passed for that path to work.
     */
    public void initialize(Context appContext) {
        context = appContext;
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        handler = new Handler(Looper.getMainLooper());
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-YOUR_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                DebugLog.logWarningText(DebugLog.callerTag(), "onConsentInfoUpdated " + consentStatus.name() + " :: " + ConsentInformation.getInstance(appContext).isRequestLocationInEeaOrUnknown());
                // Outside the EEA-or-unknown region nothing happens. Inside it, a known status
                // (PERSONALIZED or NON_PERSONALIZED) counts as already answered, so only UNKNOWN
                // opens the form. The dialog is posted to the main handler because it must be
                // created on the UI thread.
                boolean isEeaRegion = ConsentInformation.getInstance(appContext).isRequestLocationInEeaOrUnknown();
                if (isEeaRegion) {
                    //  we are in EEA
                    boolean confirmed = consentStatus != ConsentStatus.UNKNOWN;
                    if (!confirmed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showConsentDialog();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                DebugLog.logWarningText(DebugLog.callerTag(), "onFailedToUpdateConsentInfo " + errorDescription);
                // A failure is only logged and reported as an Answers custom event carrying the
                // error text. No dialog appears, and the stored status is left as it was.
                Answers.getInstance().logCustom(new CustomEvent("Consent Update Error")
                        .putCustomAttribute("error", errorDescription));
            }
        });
    }

    /**
     * If EEA_CHECKED is already true, nothing happens. Without a valid session the flag is set at
     * once and no dialog appears. Otherwise a dialog is shown that the user cannot cancel: confirm
     * sets the flag, while the other button unregisters the device, logs out and sets the flag
     * after the server replies. A BadTokenException from showing on a finished Activity is caught.
     */
    public void checkEeaConsent() {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
            boolean eeaChecked = prefs.getBoolean("EEA_CHECKED", false);
            DebugLog.logWarningText(DebugLog.callerTag(), "EEA... check.. " + eeaChecked);
            if (!eeaChecked) {
                final boolean isSessionValid = ApiClient.getInstance().isSessionValid();
                if (!isSessionValid) {
                    // commit writes synchronously, so the flag is on disk before the method
                    // returns.
                    prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                    return;
                }
                final Dialog dialog = new Dialog(context);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_eea, null));
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                // The width wraps the content instead of using the theme's default dialog width.
                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wlp);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        // The dialog is dismissed before branching, so any button closes it. Every
                        // id other than btn_confirm, here btn_cancel, takes the logout path.
                        dialog.dismiss();
                        switch (id) {
                            case R.id.btn_confirm:
                                prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                                break;
                            default:
                                DebugLog.logWarningText(DebugLog.callerTag(), "Logout...");
                                final HashMap<String, Object> params = new HashMap<String, Object>();
                                // The Firebase token can be null; in that case the unregister
                                // request is sent without registration_id.
                                String token = FirebaseInstanceId.getInstance().getToken();
                                if (token != null) {
                                    params.put("registration_id", token);
                                }
                                new Thread() {
                                    @Override
                                    public void run() {
                                        ApiClient.getInstance().unregisterDevice(params, new ApiClient.ResponseCallback() {
                                            @Override
                                            public void onResult(final boolean success, final String message, final Object result) {
                                                // The reply is handled on the main thread whatever
                                                // success holds, so logout and the flag apply even
                                                // when unregistering failed.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DebugLog.logWarningText(DebugLog.callerTag(), "Logout... " + success + " :: " + result);
                                                        ApiClient.getInstance().logout();
                                                        AppFlags.firstFlag = true;
                                                        prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }.start();
                                break;
                        }


                    }
                };


                dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
                dialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false before initialize has stored a context. After that it returns true only for
     * NON_PERSONALIZED, so UNKNOWN and PERSONALIZED both return false.
     */
    public boolean isNonPersonalized() {
        if (context == null) return false;
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED;
    }

    public void showConsentDialog() {
        final boolean connectedNetwork = ApiClient.isNetworkAvailable(context);

        // Without a network connection no dialog is built, because the form is loaded from a
        // remote URL.
        if (!connectedNetwork) return;
        final String url = ApiClient.getInstance().getConsentUrl();
        // Uses a full-screen theme with a transparent window so the page draws its own backdrop.
        // The dialog cannot be cancelled, so only a handled "dismiss" message from the page closes
        // it.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url == null || url.isEmpty() || !url.startsWith("consent://")) {
                    return false;
                }

                DebugLog.warn(DebugLog.callerTag(), "URL " + url);

                final Uri uri = Uri.parse(url);
                final String status = uri.getQueryParameter("status");
                final String action = uri.getQueryParameter("action");
                DebugLog.warn(DebugLog.callerTag(), "Consent URL " + uri.getHost() + " : " + uri.getPath() + " : " + action + "] " + status);
                switch (action) {
                    case "load_complete":
                        break;
                    case "dismiss":
                        // Outside the EEA-or-unknown region, a dismiss message is consumed but the
                        // dialog stays open and the status is unchanged.
                        if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                            ConsentStatus currentConsentStatus = ConsentInformation.getInstance(context).getConsentStatus();
                            // Starts from UNKNOWN, so a status value that matches no case is
                            // stored as UNKNOWN.
                            ConsentStatus newConsentStatus = ConsentStatus.UNKNOWN;
                            SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                            switch (status) {
                                case "personalized":
                                    newConsentStatus = ConsentStatus.PERSONALIZED;
                                    // Personalized consent needs no follow-up dialog, so
                                    // EEA_CHECKED is set here directly.
                                    prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                                    break;
                                case "non_personalized":
                                    newConsentStatus = ConsentStatus.NON_PERSONALIZED;
                                    // checkEeaConsent may open its own dialog on the same context
                                    // while this one is still open; this one is dismissed a few
                                    // lines below.
                                    checkEeaConsent();
                                    break;
                                case "ad_free":
                                    // Returning false hands the URL to the WebView; the status is
                                    // not changed and the dialog stays open.
                                    return false;
                                default:
                                    break;
                            }
                            // Ads are reset only when the choice differs: going from PERSONALIZED
                            // to NON_PERSONALIZED reloads them, while picking the current status
                            // again does not.
                            if (currentConsentStatus != newConsentStatus) {
                                AdsManager.getInstance().resetAndLoad(context);
                            }
                            ConsentInformation.getInstance(context).setConsentStatus(newConsentStatus);
                            dialog.dismiss();
                        }
                        return true;
                    case "browser":
                        break;
                }
                // The page's own messages are consumed: a consent:// url left to the WebView would
                // replace the form with an error page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // Arguments are sent only when the finished URL is exactly the consent URL, not
                // for redirects or other pages. Waiting for the load lets the page define its
                // setup function first.
                if (finishedUrl.contentEquals(url)) {
                    DebugLog.logWarningText(DebugLog.callerTag(), "onPageFinished");
                    sendArgumentsToWebView(view, ApiClient.getInstance().getPolicyUrl());
                }
                super.onPageFinished(view, finishedUrl);
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers personalized and non-personalized ads but not ad-free, and adds the region flag, the
     * privacy URL and the stored consent state. The whole map is serialized once more inside
     * callJs, so the page receives it as a JSON string in args.info.
     */
    public void sendArgumentsToWebView(WebView webView, String privacyPolicyUrl) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("app_name", getAppName(context));
        arguments.put("app_icon", getAppIconDataUri(context));
        arguments.put("offer_personalized", true);
        arguments.put("offer_non_personalized", true);
        arguments.put("offer_ad_free", false);
        arguments.put("is_request_in_eea_or_unknown", ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());
        arguments.put("app_privacy_url", privacyPolicyUrl);

        // plat is sent twice: once at the top level and once inside consent_info.
        ConsentState state = loadConsentState(context);
        arguments.put("plat", state.getPlatform());
        arguments.put("consent_info", state);

        String argumentsJson = new Gson().toJson(arguments);
        DebugLog.logWarningText(DebugLog.callerTag(), "argumentsJson " + argumentsJson);
        webView.loadUrl(callJs("setUpConsentDialog", argumentsJson));
    }

    private static ConsentState loadConsentState(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
        String rawPreferences = sharedPreferences.getString("consent_string", "");

        // A missing or empty stored string yields a fresh ConsentState with its defaults instead
        // of a parse.
        if (TextUtils.isEmpty(rawPreferences)) {
            return new ConsentState();
        } else {
            return new Gson().fromJson(rawPreferences, ConsentState.class);
        }
    }


}
