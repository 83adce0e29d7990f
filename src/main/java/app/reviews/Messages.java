/*
 * Shows messages to the user: an alert dialog with only an OK button, posted to the UI thread,
 * short toasts, and toasts built from a JSON error object. showJsonError hands its text to
 * showToast, and failures from both the dialog and the toast are printed instead of thrown.
 */
package app.reviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Messages {

    /**
     * Does nothing on a null context; otherwise the context must be an Activity, because the
     * dialog is built on its UI thread.
     */
    public static void showDialog(final Context context, final String message) {
        if(context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Toasts the JSON "message" field. A null json toasts the default text, and a json without a
     * string "message" toasts "Unknown error.".
     */
    public static void showJsonError(final Context context, final JSONObject json) {
        String message = "Loading...";
        if(json != null) {
            Log.e("Error", "Error " + json.toString());
            try {
                String errorMessage = json.getString("message");
                showToast(context, errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Unknown error.";
                showToast(context, message);
            }
        } else {
            showToast(context, message);
        }
    }

    public static void showToast(final Context context, final String message){
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
