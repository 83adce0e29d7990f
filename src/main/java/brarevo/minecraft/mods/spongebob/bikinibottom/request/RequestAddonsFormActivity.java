package brarevo.minecraft.mods.spongebob.bikinibottom.request;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.reviews.Messages;

import java.util.HashMap;

import org.json.JSONObject;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ScreenActivity;

/**
 * Form for a new add-on request: a title and a description, sent with submitRequest.
 */
public class RequestAddonsFormActivity extends ScreenActivity {

    EditText titleInput, descInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_request_addons_form, R.string.request_form_title);

        titleInput = findViewById(R.id.etxt_request_title);
        descInput = findViewById(R.id.etxt_request_desc);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest();
            }
        });
    }

    public void sendRequest() {
        String title = titleInput.getText().toString().trim();
        String description = descInput.getText().toString().trim();
        if (title.length() == 0 || description.length() == 0) {
            Messages.showToast(context, getString(R.string.request_form_empty));
            return;
        }

        final HashMap params = new HashMap();
        params.put("title", title);
        params.put("description", description);

        showProgress(true);
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().submitRequest(params, new ApiClient.ResponseCallback() {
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
                                Messages.showToast(context, getString(R.string.request_form_done));
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
            }
        }.start();
    }
}
