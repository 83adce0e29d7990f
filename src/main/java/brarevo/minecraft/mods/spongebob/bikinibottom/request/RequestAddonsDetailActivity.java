/*
 * Shows one request, received as a HashMap extra, by filling a shared row layout from the map's
 * keys, and lets the user like or unlike it. bindItem reads only the map and runs again after each
 * successful vote, so the views always follow the map. vote sends the opposite of liked_by_me
 * through ScreenActivity.send and then edits the like flag and count in the same map. finish
 * returns that edited map.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom.request;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.reviews.AdHelper;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ScreenActivity;

/**
 * One add-on request, passed as ITEM, shown as its list row with the like button. Closing returns
 * RESULT_OK with the item, including any like change, under ITEM.
 */
public class RequestAddonsDetailActivity extends ScreenActivity {

    /**
     * The map from the ITEM extra; vote changes it in place and finish hands it back.
     */
    HashMap item;
    View requestView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_request_addons_detail, R.string.request_addons);
        item = (HashMap) getIntent().getSerializableExtra("ITEM");

        // The row layout has its own txt_title, so its views are looked up inside it.
        requestView = findViewById(R.id.layout_request);
        // The row cuts the description to a few lines; the detail shows all of it.
        text(R.id.txt_desc).setMaxLines(Integer.MAX_VALUE);
        requestView.findViewById(R.id.btn_vote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vote();
            }
        });
        bindItem();
    }

    private TextView text(int id) {
        return (TextView) requestView.findViewById(id);
    }

    public void bindItem() {
        // A missing key hides its view or leaves empty text, so bindItem copes with partial items.
        if (item.containsKey("category"))
            text(R.id.txt_addon_category).setText(AdHelper.formatCategory(String.valueOf(item.get("category"))));
        else
            text(R.id.txt_addon_category).setVisibility(View.GONE);

        Map status = (Map) item.get("status");
        // With a label, the background is the hex colour (stored without '#') or the response
        // colour when none is given; without a label it shows the requesting colour and text.
        if (status != null && status.containsKey("label")) {
            text(R.id.txt_status).setBackgroundColor(status.containsKey("color") ? Color.parseColor("#" + status.get("color")) : ContextCompat.getColor(context, R.color.request_response));
            text(R.id.txt_status).setText(AdHelper.formatStatus(String.valueOf(status.get("label"))));
        } else {
            text(R.id.txt_status).setBackgroundColor(ContextCompat.getColor(context, R.color.request_requesting));
            text(R.id.txt_status).setText("Requesting");
        }

        text(R.id.txt_title).setText(item.containsKey("title") ? String.valueOf(item.get("title")) : "");
        text(R.id.txt_desc).setText(item.containsKey("description") ? String.valueOf(item.get("description")) : "");

        Map likes = (Map) item.get("likes");
        // The count is cast to Integer, so it must be stored as one; compact formatting shows 1500
        // as 1.5K.
        text(R.id.txt_like_vote).setText(likes != null && likes.containsKey("count") ? AdHelper.formatCount((Integer) likes.get("count"), true) : "0");
        // Anything but Boolean.TRUE, including a missing key, counts as not liked.
        boolean liked = Boolean.TRUE.equals(item.get("liked_by_me"));
        // One colour tints both the count text and the heart image, and the image's selected state
        // follows liked.
        int likeColor = ContextCompat.getColor(context, liked ? R.color.liked_color : R.color.default_liked_color);
        text(R.id.txt_like_vote).setTextColor(likeColor);
        ImageView likeImage = requestView.findViewById(R.id.img_like_vote);
        likeImage.setSelected(liked);
        likeImage.setColorFilter(new PorterDuffColorFilter(likeColor, PorterDuff.Mode.SRC_ATOP));

        // "time" is in seconds.
        if (item.get("time") instanceof Number)
            text(R.id.txt_datetime).setText(AdHelper.formatDateTime(((Number) item.get("time")).longValue() * 1000));
        else
            text(R.id.txt_datetime).setVisibility(View.GONE);

        Map user = (Map) item.get("user");
        if (user != null) {
            // The picture is set only when the nested map has a url; otherwise the view keeps
            // whatever it shows.
            if (user.containsKey("profile_picture") && ((Map) user.get("profile_picture")).containsKey("url"))
                ((SimpleDraweeView) requestView.findViewById(R.id.img_profile)).setImageURI((String) ((Map) user.get("profile_picture")).get("url"));
            if (user.containsKey("username"))
                text(R.id.txt_username).setText(String.valueOf(user.get("username")));
        }
    }

    /**
     * Sends the opposite of the current like state and, on success, updates the count locally.
     */
    public void vote() {
        // An item with no id cannot be voted on, so the tap does nothing.
        if (!item.containsKey("id"))
            return;
        // Captured before sending, so the request and the local update both use the state at tap
        // time.
        final boolean liked = Boolean.TRUE.equals(item.get("liked_by_me"));
        final String id = String.valueOf(item.get("id"));

        send(new Request() {
            @Override
            public void send(ApiClient.ResponseCallback callback) {
                // !liked asks the server for the opposite state: unlike when liked, like when not.
                ApiClient.getInstance().likeRequest(id, !liked, callback);
            }
        }, new ApiClient.ResponseCallback() {
            @Override
            public void onResult(boolean success, String cursor, Object data) {
                // Runs only on success. The count is changed locally, not read from the response,
                // so a liked item with count 5 becomes unliked with 4.
                HashMap likes = (HashMap) item.get("likes");
                if (liked) {
                    // The key is removed rather than set to false; both read as not liked in
                    // bindItem.
                    item.remove("liked_by_me");
                    if (likes != null)
                        likes.put("count", (Integer) likes.get("count") - 1);
                } else {
                    item.put("liked_by_me", Boolean.TRUE);
                    // A first like on an item with no likes map creates one with count 1.
                    if (likes == null) {
                        likes = new HashMap();
                        likes.put("count", 1);
                        item.put("likes", likes);
                    } else {
                        likes.put("count", (Integer) likes.get("count") + 1);
                    }
                }
                // Rebinding redraws the count, colour and selection from the updated map.
                bindItem();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish() so the result is set even when this is the task root.
        finish();
    }

    @Override
    public void finish() {
        // Set in finish() so every way of closing, including the header's btn_left, returns the
        // item with any like change.
        setResult(RESULT_OK, new Intent().putExtra("ITEM", item));
        super.finish();
    }
}
