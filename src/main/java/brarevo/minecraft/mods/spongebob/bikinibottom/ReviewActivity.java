/*
 * Loads an add-on's reviews in pages into a ReviewAdapter and asks for the next page whenever the
 * list is scrolled to its last row. loadReviews is guarded by two flags: loading blocks
 * overlapping requests, and endReached stops paging after an empty page. Each fetch runs on a new
 * thread, and its answer goes back to handleResponse on the main thread. handleResponse clears
 * loading, appends the rows and toggles the empty label.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.consent.JsonUtils;
import app.reviews.Messages;
import app.reviews.ReviewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews of the add-on passed as EXTRA_ADDON_ID, loaded page by page as the list scrolls. A tap
 * selects a row, which shows its developer response.
 */
public class ReviewActivity extends ScreenActivity {

    String addonId;
    ReviewAdapter adapter;
    View emptyView;
    /**
     * Both flags are read and written only on the main thread: loadReviews sets loading, and
     * handleResponse clears it and sets endReached.
     */
    boolean loading, endReached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreen(R.layout.activity_review, R.string.review_title);
        addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");

        emptyView = findViewById(R.id.txt_empty);

        ListView listView = findViewById(R.id.list);
        adapter = new ReviewAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page loads once the last row shows; an empty page ends the paging.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
                    loadReviews();
            }
        });

        // The first page has to be requested here, because with an empty list the totalItemCount >
        // 0 check in onScroll never starts a load.
        loadReviews();
    }

    public void loadReviews() {
        // Scroll events keep firing while the last row is visible; this guard keeps it to one
        // request at a time and none after the end.
        if (loading || endReached)
            return;
        loading = true;

        final HashMap params = new HashMap();
        // The offset is the number of reviews already shown; the first page omits it.
        if (adapter.getCount() > 0)
            params.put("start", adapter.getCount());

        showProgress(true);
        // The fetch runs off the main thread, and the callback switches back with runOnUiThread
        // because the adapter and views may only be touched there.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().fetchReviews(addonId, params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(success, data);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void handleResponse(boolean success, Object data) {
        // Cleared before success is checked, so after a failed page a later scroll can try again;
        // endReached is left unchanged on failure.
        loading = false;
        showProgress(false);
        if (!success) {
            Messages.showJsonError(context, (JSONObject) data);
            return;
        }

        // Only HashMap entries of a JSONArray are kept; any other payload, or a parse error,
        // leaves this list empty.
        ArrayList<HashMap> reviews = new ArrayList<>();
        if (data instanceof JSONArray) {
            try {
                for (Object review : JsonUtils.jsonArrayToList((JSONArray) data)) {
                    if (review instanceof HashMap)
                        reviews.add((HashMap) review);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty page ends the paging, and so does one whose data was not an array: 20 rows
        // followed by 0 rows stops at 20.
        endReached = reviews.isEmpty();
        adapter.addItems(reviews);
        adapter.notifyDataSetChanged();
        // The empty label shows only when nothing has ever loaded, not when just the latest page
        // was empty.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
