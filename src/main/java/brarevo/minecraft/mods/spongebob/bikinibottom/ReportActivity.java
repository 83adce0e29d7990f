package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.reviews.Messages;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends a report with the user's reason about the add-on passed as ADDON_ID.
 */
public class ReportActivity extends AppCompatActivity {

    Context context;
    String addonId;
    EditText reasonInput;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_report);
        context = this;
        addonId = getIntent().getStringExtra("ADDON_ID");

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.report));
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

    private void showProgress(boolean show) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.MyTheme);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setCancelable(false);
        }
        if (show)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }
}
