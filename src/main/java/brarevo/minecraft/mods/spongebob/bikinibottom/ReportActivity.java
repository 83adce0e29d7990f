/*
 * Checks the typed reason and sends it through ScreenActivity.send, which makes the call off the
 * main thread under the progress dialog. Only a successful response reaches the callback that
 * confirms and closes the screen.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.reviews.Messages;

import java.util.HashMap;

/**
 * Sends a report with the user's reason about the add-on passed as ADDON_ID.
 */
public class ReportActivity extends ScreenActivity {

    String addonId;
    EditText reasonInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_report, R.string.report);
        addonId = getIntent().getStringExtra("ADDON_ID");

        reasonInput = findViewById(R.id.etxt_reason);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
    }

    public void sendReport() {
        String reason = reasonInput.getText().toString().trim();
        // A reason of only whitespace trims to empty and is rejected with a toast, and no request
        // is sent.
        if (reason.length() == 0) {
            Messages.showToast(context, getString(R.string.report_empty_reason));
            return;
        }

        final HashMap params = new HashMap();
        params.put("reason", reason);

        send(new Request() {
            @Override
            public void send(ApiClient.ResponseCallback callback) {
                // Runs on the background thread that send() starts; the answer returns through the
                // callback it is handed.
                ApiClient.getInstance().reportAddon(addonId, params, callback);
            }
        }, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object data) {
                // Reached only on success, because send() shows the error itself and stops
                // otherwise.
                Messages.showToast(context, getString(R.string.report_done));
                finish();
            }
        });
    }
}
