/*
 * Shows a searchable, paged list of addons with a filter dropdown, a sort dialog and
 * swipe-to-refresh, and mixes native ad placeholders into each page. setupViews wires the widgets.
 * performSearch and refresh reset the paging state and call loadItems, which builds query
 * parameters and fetches one page through ApiClient on a worker thread. The response is handed
 * back through the main-looper handler, where addItems appends it to the adapter. The offset,
 * endReached, loading and requestCount fields are shared by these paths, and a response changes
 * them only inside a runnable posted to the handler. The handler must exist before setupViews
 * runs, and the bus subscriber is registered only between onStart and onStop.
 */
package addons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.consent.AdDisplayHelper;
import app.consent.AnalyticsTracker;
import app.consent.DebugLog;
import app.consent.InterstitialAdManager;
import app.reviews.AdHelper;
import app.reviews.AppFlags;
import app.consent.JsonUtils;
import app.reviews.ActivityResult;
import app.reviews.MainThreadBus;
import app.reviews.Messages;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.DownloadManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.MainActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentStaggeredGridLayoutManager;

public class SearchFragment extends Fragment {
    /**
     * List adapter that addItems appends pages to and that refresh and performSearch clear; its
     * last-item listener triggers the next page load.
     */
    public DimensionUtils adapter;
    /**
     * Number of parsed addon entries received so far for the current search, not counting ad
     * placeholders; it is sent as "start" once above zero.
     */
    public int offset;
    /**
     * Set when a page comes back empty; loadItems then stops requesting until a refresh or new
     * search clears it.
     */
    public boolean endReached;
    /**
     * Position in filterOptions: 0 all, 1 mcworld, 2 mcpack, mapped to the "cat" parameter in
     * loadItems.
     */
    public int filterIndex;
    /**
     * Position in the sort dialog: 0 latest, 1 rate, 2 download, mapped to "sort"; it stays 0
     * until the dialog changes it.
     */
    public int sortIndex;
    public boolean loading;
    // Counts page requests, so that only the latest one's response is taken.
    private int requestCount;
    /**
     * Main-looper handler; progress, empty-view and response work are posted through it so they
     * run on the UI thread even when started from the network callback.
     */
    public Handler handler;
    public Context context;
    public EditText searchInput;
    public View emptyView;
    public String[] filterOptions;
    public SwipeRefreshLayout swipeRefresh;
    public LinearLayout trendingLayout;
    public ProgressDialog progressDialog;
    private String[] sortOptions;
    private RecyclerView recyclerView;
    /**
     * Static, so these values are shared by every instance and overwritten by each setupViews
     * call.
     */
    private static boolean isTablet;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Stays null when play services are unavailable, and addItems then uses a ratio of 1.
     */
    private FirebaseRemoteConfig remoteConfig;
    private RecyclerView.LayoutManager layoutManager;
    private Spinner filterSpinner;
    /**
     * Last submitted search text; only performSearch sets it, so typing alone does not change what
     * the next page requests.
     */
    private String query;
    /**
     * Running number given to each inserted ad placeholder as "IDX"; it keeps growing across pages
     * and is not reset by refresh or a new search.
     */
    private int adIndex = 0;

    // MainActivity posts its results here, as the adapter starts screens through the activity.
    private Object eventSubscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            SearchFragment.this.onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
        }
    };

    /**
     * Shows the blocking progress dialog at once, then after a one-second delay marks the swipe as
     * refreshing and reloads from the first page.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            progressDialog.show();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {

                    swipeRefresh.setRefreshing(true);
                    refresh();
                }
            }, 1000);
        }
    };

    /**
     * Reads the screen size and class, builds the layout manager and adapter, and attaches the
     * sort, filter, text, editor-action, search-button and swipe listeners; context must be set
     * first.
     */
    private void setupViews(View rootView) {
        isTablet = isLargeScreen(context);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        recyclerView = rootView.findViewById(R.id.gv_list);

        rootView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        // Columns come from the width. For example, 1600 px at density 2 gives 1600 / 600 = 2.
        // Non-tablets always get 1, a tablet result of 0 becomes 1, and anything above 3 is capped
        // at 3.
        int spanCount = screenWidth / dpToPx(300);
        spanCount = isTablet && spanCount > 0 ? spanCount : 1;
        spanCount = spanCount > 3 ? 3 : spanCount;

        // A single column uses the grid manager and more columns use the staggered one; the
        // adapter receives this same instance below.
        layoutManager = spanCount == 1 ? new WrapContentGridLayoutManager(context, spanCount)
                : new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DimensionUtils(context, spanCount, new DimensionUtils.OnLastItemListener() {
            @Override
            public void onLastItem() {
                DebugLog.debug(DebugLog.callerTag(), "Last Item Viewd..");
                // Requests the next page; loadItems itself returns early while a request is
                // pending or once the end was reached.
                loadItems();
                // endReached is read before this request's response arrives, so it reflects the
                // pages already loaded.
                if (!endReached) {
                    // Ads are reloaded only when the host is MainActivity and its current page
                    // index is 2.
                    if (context instanceof MainActivity
                            && ((MainActivity) context).getCurrentPage() == 2) {

                        DebugLog.debug(DebugLog.callerTag(), "Last Item Viewed.. Reload Ads Search");
                        AdsManager.getInstance().reloadIfNeeded(context);
                    }
                }
            }
        }, requireActivity());

        adapter.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        filterOptions = new String[] {getString(R.string.filter_all), getString(R.string.filter_mcworld),
                getString(R.string.filter_mcpack)};
        filterSpinner = rootView.findViewById(R.id.dd_filter);

        filterSpinner.setAdapter(new ArrayAdapter<>(
                context, R.layout.item_ddl_text, filterOptions));
        filterSpinner.setSelection(0);
        filterIndex = 0;
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new filter restarts paging from the first page through refresh, which does
                // nothing while the fragment is not visible to the user.
                filterIndex = position;
                refresh();
                DebugLog.debug(DebugLog.callerTag(), "Selected... "+filterOptions[filterIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        emptyView = rootView.findViewById(R.id.txt_empty);
        // Visible until a response decides whether any items exist.
        emptyView.setVisibility(View.VISIBLE);

        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        searchInput = rootView.findViewById(R.id.etxt_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trending is shown only while the box is empty. Clearing the text also empties
                // the list at once, without a request, and the empty view then follows the adapter
                // count.
                setTrendingVisible(searchInput.getText().length() == 0);
                if (searchInput.getText().length() == 0 && adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(adapter.getItemCount() == 0);
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only react once per key press: ignore key-up events
                if (event != null && !(event.getAction() == KeyEvent.ACTION_DOWN)) {
                    return false;
                }
                // A null event comes with soft-keyboard actions, so any editor action without a
                // key event also searches, as do the search action and Enter.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    DebugLog.debug(DebugLog.callerTag(), "Search  : event clicked " + event + " : " + actionId);
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button shows an interstitial through this helper first, and performSearch
                // then asks AdsManager for its search interstitial as well.
                AdDisplayHelper.showInterstitialWithFallback(null, requireActivity());
                performSearch();
            }
        });

        trendingLayout = rootView.findViewById(R.id.trending_form);
        // Non-cancelable spinner dialog; showProgress and hideProgress recreate it if the field is
        // null.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Uses the system display density. For example, 300 dp at density 2.0 gives 600 px, and the
     * cast truncates fractions, so 11 dp at 1.5 becomes 16.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True for large and extra-large layouts, because the masked size bits are compared
     * numerically against SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isLargeScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Empties the box and runs performSearch, so the first request carries an empty query string.
     */
    private void clearSearch() {
        searchInput.setText("");
        performSearch();
    }

    /**
     * Posted to the main thread; showing fails with BadTokenException or IllegalArgumentException
     * when the window is gone, and those are only printed.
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
                    progressDialog.show();
                } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns early while a request is pending or after the last page. Otherwise it builds the
     * parameters, starts a worker thread and applies the response on the handler, where
     * requestCount lets only the newest request's response through.
     */
    public void loadItems() {
        if (loading) {
            hideProgress();
            return;
        }

        // No more pages: stop the swipe spinner and progress, and show the empty view only if
        // nothing is in the adapter.
        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();

            setEmptyVisible(adapter.getItemCount() == 0);
            return;
        }

        final HashMap<String, Object> params = new HashMap<>();

        // Indexes outside 0 to 2 add no "sort" or "cat" entry at all.
        if (sortIndex == 0) params.put("sort", "latest");
        else if (sortIndex == 1) params.put("sort", "rate");
        else if (sortIndex == 2) params.put("sort", "download");

        if (filterIndex == 0) params.put("cat", "all");
        else if (filterIndex == 1) params.put("cat", "mcworld");
        else if (filterIndex == 2) params.put("cat", "mcpack");

        // The first page omits "start"; later pages pass the running offset, e.g. after two pages
        // of 20 entries start is 40.
        if (offset > 0) params.put("start", offset);
        // Only a null query omits "q".
        if (query != null) params.put("q", query);

        // Set before the worker thread starts and cleared only on the main thread when the
        // response arrives. This blocks overlapping page requests; a new search or refresh clears
        // it, and the response of the request it replaced is then dropped.
        loading = true;
        final int request = ++requestCount;

        // The empty view is hidden while the request runs; the response decides it again.
        setEmptyVisible(false);
        showProgress();

        // The callback is posted back through the handler, so all adapter and field changes after
        // the request happen on the main thread.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().fetchAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String message, final Object response) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A refresh or search after this request raised requestCount, so
                                // this older page is ignored without touching loading or progress.
                                if (request != requestCount) return;
                                loading = false;
                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }

                                if (!success) {
                                    // On failure the response is cast to JSONObject for the error
                                    // message; offset and endReached stay unchanged, so the next
                                    // last-item call asks for the same page.
                                    Messages.showJsonError(context, (JSONObject) response);
                                } else {
                                    try {
                                        // Only array responses add items. offset advances by the
                                        // number of parsed entries, not by the ad placeholders
                                        // that addItems inserts into its own copy.
                                        if (response instanceof JSONArray) {
                                            List list = JsonUtils.jsonArrayToList((JSONArray) response);
                                            addItems(list);

                                            offset += list.size();
                                            DebugLog.debug(DebugLog.callerTag(), "ITEM::: Count " + offset);
                                            // An empty page marks the end, so the next last-item
                                            // call only hides progress.
                                            if (list.size() == 0) endReached = true;
                                        }

                                        if (adapter.getItemCount() == 0) {
                                            setEmptyVisible(true);
                                        } else {
                                            setEmptyVisible(false);
                                        }
                                    } catch (JSONException e) {
                                        // A parse failure leaves offset unchanged while loading is
                                        // already false, so the next scroll retries the same page.
                                        e.printStackTrace();
                                    }
                                }

                                hideProgress();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Builds a title-less dialog listing the three sort labels, with the current one in the accent
     * color; picking one sets sortIndex and reloads through refresh.
     */
    public void showSortDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sortOptions = new String[] {getString(R.string.sort_option_1), getString(R.string.sort_option_2),
                getString(R.string.sort_option_3)};

        ListView listView = dialog.findViewById(R.id.list);

        final ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView,  parent);
                // Highlight the currently selected sort option
                ((TextView) itemView.findViewById(android.R.id.text1))
                        .setTextColor(ContextCompat.getColor(context, position == sortIndex ?
                                R.color.colorAccent : R.color.text_sub));

                return itemView;
            }
        };
        listView.setAdapter(optionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = optionsAdapter.getItem(position);

                DebugLog.logWarningText(DebugLog.callerTag(), " Option clicked ... ::::" + option);

                // The clicked label is matched against the option strings to set sortIndex, and
                // the list reloads in the new order.
                if (option.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = 0;
                } else if (option.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = 1;
                } else if (option.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }
                // Dismissed before refresh, so the dialog closes even when refresh returns early
                // because the fragment is not visible.
                dialog.dismiss();
                refresh();
            }
        });


        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The dialog width wraps its content rather than using the default window width.
        attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        dialog.show();
    }

    /**
     * Posted to the main thread like showProgress, so show and hide run in the order they were
     * requested; the same window exceptions are caught and printed.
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
                    progressDialog.dismiss();
                } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing without an adapter, and while the fragment is not visible it skips the reload,
     * leaving the current list untouched.
     */
    public void refresh() {
        if (adapter == null) {
            hideProgress();
            return;
        }
        if (!getUserVisibleHint()) {
            DebugLog.debug(DebugLog.callerTag(), "Not visible to user");
            return;
        }
        // These must be reset before loadItems(), or a finished earlier search, or one still in
        // flight, would make it return at once.
        offset = 0;
        endReached = false;
        loading = false;

        adapter.clear();
        // The recycled view pool is cleared along with the data, so holders from the old list are
        // not reused for the new one.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        loadItems();

        // Ads are reset and loaded after the first page request has started.
        AdsManager.getInstance().resetAndLoad(context);
    }

    /**
     * Copies each map entry of the parsed page and drops other entries. It may then insert ad
     * placeholder maps and appends the whole batch to the adapter.
     */
    public void addItems(List items) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (Object object : items) {
            if (object instanceof HashMap) {
                list.add(new HashMap<>((HashMap<String, Object>) object));
            }
        }

        // This ratio, from remote config when present, is what DimensionUtils.shouldShowAd decides
        // on; without remote config it is 1.
        double ratio = 1;

        if (remoteConfig != null) {
            ratio =  remoteConfig.getValue("ad_native_ratio_search").asDouble();
        }
        DebugLog.debug(DebugLog.callerTag(), "DEBUG NATIVE :: Ratio :: "+ratio+" :: "+remoteConfig);
        if (DimensionUtils.shouldShowAd(ratio)) {
            // Spread native ad placeholders evenly across the new page
            int count = (int) Math.round(DimensionUtils.getNativeRatio() * list.size());
            DebugLog.debug(DebugLog.callerTag(), "DEBUG NATIVE :: Insert Count ::  "+count+" :: "+list.size());
            for (int i = 0; i < count; i++) {
                // Each ad goes into its own slice of the page. With 10 items and count 2 the slice
                // is 10 / 2 = 5, so the first ad lands at 0 plus randomIndex(5). After that insert
                // the list holds 11 items, 11 / 2 is still 5, and the second ad lands at 5 plus
                // randomIndex(5).
                int index = (list.size() / count * i) + DimensionUtils.randomIndex(list.size() / count);
                HashMap<String, Object> ad = new HashMap<>();
                ad.put("ADS", true);
                ad.put("IDX", adIndex);
                // The adapter count here still excludes this batch, so "ID" is the ad's position
                // in the adapter after appending.
                ad.put("ID", adapter.getItemCount() + index);
                ad.put("AD_UNIT_ID", AppFlags.text);
                list.add(index, ad);
                adIndex++;
                DebugLog.debug(DebugLog.callerTag(), "DEBUG NATIVE :: "+i+" :: "+ad);

            }
        }

        DebugLog.debug(DebugLog.callerTag(), "Parsing.... "+list);

        adapter.addAll(list);
        recyclerView.getRecycledViewPool().clear();
        // The inserted range starts at the count before addAll; e.g. 30 existing items plus 12 new
        // ones gives positions 30 to 41.
        adapter.notifyItemRangeInserted(adapter.getItemCount() - list.size(), list.size());
    }

    /**
     * Reads the text, fires the search interstitial and analytics, then clears the list and resets
     * paging so loadItems starts from the first page.
     */
    public void performSearch() {
        query = searchInput.getText().toString();

        AdsManager.getInstance().showSearchInterstitial(getActivity());
        AnalyticsTracker.getInstance().logSearch(query, null, null, null);

        adapter.clear();
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();

        endReached = false;
        offset = 0;
        // loading is cleared so the new search starts even while a request is pending;
        // requestCount then discards that request's response.
        loading = false;

        loadItems();
        AdHelper.afterSearch((Activity) context);
    }

    /**
     * A trending layout with no children stays hidden whatever visible is; showing it also clears
     * the results list.
     */
    public void setTrendingVisible(boolean visible) {
        DebugLog.debug(DebugLog.callerTag(), "Trending VISIBLE :: "+visible);
        if (trendingLayout != null) {
            if (trendingLayout.getChildCount() == 0) {
                trendingLayout.setVisibility(View.GONE);
            } else {
                if (visible) {
                    trendingLayout.setVisibility(View.VISIBLE);
                    adapter.clear();
                    recyclerView.getRecycledViewPool().clear();
                    adapter.notifyDataSetChanged();
                } else {
                    trendingLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Posted to the handler so callers on any thread can use it; the view is looked up through
     * getView() if the field is null.
     */
    public void setEmptyVisible(boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }

                    if (visible)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Only OK results with request code 500 or 600 and non-null data are applied. UPDATE_INFO
     * replaces an item in the adapter. Otherwise a non-empty EXTRA_ADDON_ID together with a RATE
     * map updates that addon's review stats.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logWarningText(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != 500 && requestCode != 600) {
            return;
        }

        if (data == null || adapter == null) {
            return;
        }

        if (data.hasExtra("UPDATE_INFO")) {
            HashMap<String, Object> updateInfo = (HashMap<String, Object>) data.getSerializableExtra("UPDATE_INFO");
            adapter.updateItem(updateInfo);
        } else {
            String addonId = null;
            if (data.hasExtra("EXTRA_ADDON_ID")) {
                addonId = data.getStringExtra("EXTRA_ADDON_ID");
            }
            if (addonId == null || addonId.length() == 0) {
                DebugLog.debug(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                return;
            }
            if (data.hasExtra("RATE")) {
                HashMap<String, Object> rate = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                adapter.updateReviewStats(addonId, rate);
            }
        }
    }

    /**
     * The handler is created before setupViews and clearSearch because both post work through it;
     * clearSearch then loads the first page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        context = getContext();
        if (AdsManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        handler = new Handler(Looper.getMainLooper());
        setupViews(rootView);
        clearSearch();

        InterstitialAdManager.verifyIntegrity();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is dismissed here so its window does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The manager would otherwise keep this list's adapter for the app's lifetime.
        DownloadManager.getInstance().removeAdapterListener(adapter);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(DebugLog.callerTag(), "Resume.. search");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started and paired with unregister in onStop, so results that
        // arrive while stopped are not delivered here.
        MainThreadBus.getInstance().register(eventSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(eventSubscriber);
    }
}
