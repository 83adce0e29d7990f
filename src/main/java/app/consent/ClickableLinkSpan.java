/*
 * Turns a run of text into a link whose click behaviour depends on an action string. The
 * constructor prepares two things that the click paths share: a handler on the main looper and a
 * spinner dialog that the user cannot cancel. onClick plays the click sound, logs the value and
 * then picks one branch. The "addon" branch shows the spinner, runs the fetch on a new thread, and
 * returns to the main looper to hide the spinner and open the result. updateDrawState controls how
 * the span is drawn in its TextView.
 */
package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.reviews.Messages;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.mods.spongebob.bikinibottom.AddonDetailActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

import brarevo.minecraft.mods.spongebob.bikinibottom.HelpActivity;

/**
 * Span that dispatches on action: "open" goes to an external viewer, "url" to HelpActivity,
 * "addon" fetches and opens detail, "copy" uses the clipboard, and "dialog" shows a popup. Any
 * other action only plays the click sound and logs. "addon" and "dialog" cast context to Activity.
 */
public class ClickableLinkSpan extends ClickableSpan {
    String action;
    String value;
    Context context;
    private FirebaseRemoteConfig remoteConfig;
    public ProgressDialog progressDialog;
    public Handler handler;

    public ClickableLinkSpan(String action, String value, Context context) {
        this.action = action;
        this.value = value;
        this.context = context;
        // remoteConfig is set only when AdsManager reports Play Services as available; otherwise
        // it stays null.
        if (AdsManager.getInstance().isPlayServicesAvailable(this.context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        // The handler is bound to the main looper, so spinner show and dismiss and the fetch
        // result handling run on the UI thread, whichever thread asked for them.
        handler = new Handler(Looper.getMainLooper());
        // The dialog is built against the span's context with a custom theme, and back presses
        // cannot cancel it. The spinner therefore stays until hideProgress dismisses it.
        progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Places the text on the system clipboard as a plain-text clip labelled "Copied Text",
     * replacing any current primary clip.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Posts to the main handler instead of showing directly, so any thread may call it. The dialog
     * is rebuilt if null, and show is skipped when it is already showing, so repeated calls do not
     * stack. An IllegalArgumentException thrown while showing is printed and swallowed.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    if (context != null) {
                        if (!progressDialog.isShowing()) progressDialog.show();
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like showProgress but dismisses, and only when the dialog is showing. Both are posted
     * to the same handler, so a hide requested after a show runs after it, in queue order.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    if (context != null) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }


                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View widget) {

        // The sound plays for every action, including ones that match no branch.
        widget.playSoundEffect(SoundEffectConstants.CLICK);
        DebugLog.debug(DebugLog.callerTag(), "Clicked : " + value);
        // contentEquals compares exact characters, so case matters: "Open" matches no branch and
        // the click only plays the sound and logs.
        if (action.contentEquals("open")) {
            context.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(value)));
        } else if (action.contentEquals("url")) {
            // Opens HelpActivity with an empty title and the value as its URL. An
            // AndroidRuntimeException from startActivity is printed, and the click then has no
            // further effect.
            try {
                Intent webViewIntent = new Intent(context, HelpActivity.class);
                webViewIntent.putExtra("WEBVIEW_TITLE", "");
                webViewIntent.putExtra("WEBVIEW_URL", value);
                context.startActivity(webViewIntent);
            } catch (AndroidRuntimeException e) {
                e.printStackTrace();
            }
        } else if (action.contentEquals("addon")) {
            // The value is sent as the "addonid" request parameter. The spinner is requested
            // before the thread starts, so it covers the whole fetch.
            final HashMap<String, Object> params = new HashMap<>();
            params.put("addonid", value);
            showProgress();
            new Thread() {
                @Override
                public void run() {
                    ApiClient.getInstance().fetchAddons(params, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResult(final boolean success, final String message, final Object result) {
                            // The callback may arrive off the main thread, so its handling is
                            // posted back to the handler before it touches dialogs or starts
                            // activities.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // hideProgress posts again, so the dismissal happens after
                                    // this runnable returns.
                                    hideProgress();
                                    // On failure the result is cast to JSONObject for the error
                                    // message. On success only a JSONArray result is handled; any
                                    // other result type is silently ignored.
                                    if (!success) {
                                        Messages.showJsonError(context, (JSONObject) result);
                                        return;
                                    }
                                    DebugLog.debug(DebugLog.callerTag(), "RESULT :: " + result);
                                    if (result instanceof JSONArray) {
                                        try {
                                            // An empty array shows "Not found addons". Otherwise
                                            // only the first element is used:
                                            // [{"addonid":"7"},{"addonid":"8"}] opens the detail
                                            // screen for the "7" object alone.
                                            if (((JSONArray) result).length() == 0) {
                                                Messages.showDialog(context, "Not found addons");
                                                return;
                                            }
                                            JSONObject addonObject = ((JSONArray) result).getJSONObject(0);
                                            if (addonObject != null) {
                                                // Nested JSON objects and arrays become nested maps
                                                // and lists. The top level is copied into a HashMap
                                                // so it can travel as a Serializable intent extra.
                                                HashMap<String, Object> addonMap = new HashMap<>(JsonUtils.jsonObjectToMap(addonObject));


                                                Intent intent = new Intent(context, AddonDetailActivity.class);
                                                intent.putExtra("EXTRA_INFO", addonMap);
                                                ((Activity) context).startActivityForResult(intent, 500);

                                                // Gson reads the single-quoted text leniently into a
                                                // map holding "from" → "custom link", which becomes
                                                // the event's attributes.
                                                AnalyticsTracker.getInstance().logCustomEvent("Open Detail Addon", new Gson().fromJson("{'from':'custom link'}", Map.class));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }
                    });
                }
            }.start();
        } else if (action.contentEquals("copy")) {
            copyToClipboard(context, value);
            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        } else if (action.contentEquals("dialog")) {
            // Shows the value in a dialog without a title, built from dialog_popup_text. The
            // no-title feature has to be requested before setContentView is called.
            final Dialog dialog = new Dialog(context);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_text, null));

            TextView textView = dialog.findViewById(R.id.textView);
            textView.setText(value);

            // The OK button only dismisses the dialog; nothing else happens on close.
            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        // Replaces ClickableSpan's default underline and link colour with plain accent-coloured
        // text.
        textPaint.setUnderlineText(false);
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));

    }
}
