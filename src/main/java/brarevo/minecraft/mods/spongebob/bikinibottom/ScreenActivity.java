package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.reviews.Messages;

import org.json.JSONObject;

/**
 * The frame the reviews, report, notifications and request screens share: slide animations in and
 * out, one ProgressDialog (R.style.MyTheme) closed with the screen, and the request sent under it.
 */
public abstract class ScreenActivity extends AppCompatActivity {

    protected Context context;
    protected ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        context = this;
    }

    /** Shows the layout under its header: btn_left closes the screen, txt_title gives the title. */
    protected void setScreen(int layoutId, int titleId) {
        setContentView(layoutId);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_title)).setText(getString(titleId));
    }

    protected void showProgress(boolean show) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.MyTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        if (show)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    /** One call to the server, answering the callback it is handed. */
    protected interface Request {
        void send(ApiClient.ResponseCallback callback);
    }

    /**
     * Sends the request off the main thread under the progress dialog. Back on the main thread the
     * dialog closes and an error is shown; only a successful answer reaches onSuccess.
     */
    protected void send(final Request request, final ApiClient.ResponseCallback onSuccess) {
        showProgress(true);
        new Thread() {
            @Override
            public void run() {
                request.send(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String cursor, final Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                                if (!success) {
                                    Messages.showJsonError(context, (JSONObject) data);
                                    return;
                                }
                                onSuccess.onResult(true, cursor, data);
                            }
                        });
                    }
                });
            }
        }.start();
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
