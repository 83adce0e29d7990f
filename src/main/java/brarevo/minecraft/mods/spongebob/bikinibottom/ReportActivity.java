package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.reviews.Messages;

import java.util.HashMap;

import org.json.JSONObject;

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
        if (reason.length() == 0) {
            Messages.showToast(context, getString(R.string.report_empty_reason));
            return;
        }

        final HashMap params = new HashMap();
        params.put("reason", reason);

        showProgress(true);
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().reportAddon(addonId, params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                if (!success) {
                                    Messages.showJsonError(context, (JSONObject) data);
                                    return;
                                }
                                Messages.showToast(context, getString(R.string.report_done));
                                finish();
                            }
                        });
                    }
                });
            }
        }.start();
    }
}
