/*
 * Collects a title and a description for a new add-on request and submits them through
 * ApiClient.submitRequest. The two EditTexts are looked up in onCreate, and the send button calls
 * sendRequest. sendRequest trims both texts and stops with a toast if either is empty. Otherwise
 * it wraps the call in a Request and passes that, with a result callback, to the inherited send.
 * The callback then closes the screen with RESULT_OK.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.request;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.reviews.Messages;

import java.util.HashMap;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ScreenActivity;

/**
 * Form for a new add-on request: a title and a description, sent with submitRequest.
 */
public class RequestAddonsFormActivity extends ScreenActivity {

    /**
     * Set in onCreate and read by sendRequest, so sendRequest must not run before onCreate has
     * bound them.
     */
    EditText titleInput, descInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below belong to the layout given here, so this call comes before the
        // lookups.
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
        // The texts are trimmed first, so whitespace-only input counts as empty: "   " becomes ""
        // and only shows the toast, with no request sent.
        if (title.length() == 0 || description.length() == 0) {
            Messages.showToast(context, getString(R.string.request_form_empty));
            return;
        }

        // Declared final so the anonymous Request below can capture it, and it carries exactly the
        // two keys "title" and "description".
        final HashMap params = new HashMap();
        params.put("title", title);
        params.put("description", description);

        send(new Request() {
            @Override
            public void send(ApiClient.ResponseCallback callback) {
                ApiClient.getInstance().submitRequest(params, callback);
            }
        }, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object data) {
                // Setting RESULT_OK before finish lets the activity that started this form for a
                // result see that a request was sent.
                Messages.showToast(context, getString(R.string.request_form_done));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
