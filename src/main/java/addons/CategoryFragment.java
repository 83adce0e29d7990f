/*
 * Shows a paged, pull-to-refresh grid of guides fetched from the server, with the sort and
 * category chosen by sortIndex and categoryIndex. onCreateView sets context and the main-thread
 * handler, then calls setupViews, which sizes the grid, wires the adapter and calls reload; reload
 * resets paging and calls loadItems. loadItems sends the request on a new thread, and the reply is
 * posted back through handler, where appendItems feeds the adapter and advances offset until an
 * empty page sets endReached. The adapter's last-item callback calls loadItems for each further
 * page, and results from the detail screen arrive through the bus subscriber, which is registered
 * only between onStart and onStop.
 */
package addons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.consent.DebugLog;
import app.consent.InterstitialAdManager;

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
import brarevo.minecraft.mods.spongebob.bikinibottom.MainActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.layoutmanager.WrapContentStaggeredGridLayoutManager;

public class CategoryFragment extends Fragment {
    /**
     * Static, so every instance shares the last computed grid values; setupViews overwrites them
     * each time a view is created.
     */
    private static int spanCount;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean isTablet;
    /**
     * Values 0, 1 and 2 send cat as all, mcworld and mcpack in loadItems; any other value sends no
     * cat at all.
     */
    public int categoryIndex;
    /**
     * Values 0, 1 and 2 send sort as latest, rate and download; any other value sends no sort
     * parameter.
     */
    public int sortIndex;
    public View emptyView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * True from the start of a request until its reply is handled on the main thread; while it is
     * true, loadItems returns at once, so repeated last-item callbacks cannot start a second
     * request.
     */
    public boolean loading;
    public ProgressDialog progressDialog;
    /**
     * Set when a page comes back empty and cleared only by reload; while set, loadItems sends
     * nothing.
     */
    public boolean endReached;
    /**
     * Kept in the same order as the categoryIndex values.
     */
    public String[] filterLabels;
    /**
     * Number of items received since the last reload, sent as the start parameter once it is above
     * zero.
     */
    public int offset;
    /**
     * Bound to the main looper; the worker thread's reply and every progress or empty-view change
     * go through it, so none of those methods may run before onCreateView sets it.
     */
    public Handler handler;
    public Context context;
    private GuideAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FirebaseRemoteConfig remoteConfig;
    // MainActivity posts its results here, as the adapter starts screens through the activity.
    private Object subscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            CategoryFragment.this.onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
        }
    };
    private int counter = 0;
    /**
     * Shows the spinner at once, then reloads one second later with the refresh indicator forced
     * on; because refreshing is true by then, loadItems does not show the spinner a second time.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            showProgress();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };

    /**
     * Must run after context and handler are set, because the reload call at the end reaches
     * loadItems, which posts to handler.
     */
    private void setupViews(View rootView) {
        isTablet = isLargeScreen(context);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        recyclerView = rootView.findViewById(R.id.gv_list);
        // One column per 300 dp of width: a large screen 2560 px wide at density 2 gives 300 dp =
        // 600 px and 2560 / 600 = 4, which is then capped to 3. Screens that are not large, or
        // narrower than 300 dp, fall back to one column.
        spanCount = dpToPx(300);
        spanCount = screenWidth / spanCount;
        if (!isTablet || spanCount <= 0) {
            spanCount = 1;
        }
        if (spanCount > 3) {
            spanCount = 3;
        }
        // One column uses the grid manager; several columns use the staggered manager, so cards of
        // different heights stack in vertical columns.
        if (spanCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(this.context, spanCount);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);
        // Called by the adapter when the last position is bound; loadItems then fetches the next
        // page, or returns early if a request is running or the end was reached.
        adapter = new GuideAdapter(this.context, spanCount, new GuideAdapter.OnLastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.debug(DebugLog.callerTag(), "Last Item Viewd..");
                loadItems();
                if (!endReached && (context instanceof MainActivity) && ((MainActivity) context).getCurrentPage() == 0) {
                    DebugLog.debug(DebugLog.callerTag(), "Last Item Viewed.. Reload Ads category");
                }
            }
        });
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        filterLabels = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};
        // Every new view starts from the all category.
        categoryIndex = 0;
        emptyView = rootView.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        
        // Not cancelable, so the user cannot dismiss the spinner while a page is loading.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Starts the first page request.
        reload();
    }

    /**
     * Uses the system density and truncates toward zero, e.g. 300 dp at density 1.5 gives 450 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Screen size classes are ordered values, so large and xlarge both pass this check.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Posted to the main thread, so it can be called from any thread; if the field is null, the
     * view is looked up again from the fragment's root.
     */
    private void showEmptyView(final boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }

                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Check order matters: a running request takes priority, then the end state; only after both
     * checks is a new request built and sent.
     */
    public void loadItems() {
        if (loading) {
            hideProgress();
            return;
        }

        // After the end no request is sent; the empty text shows only when nothing at all was
        // loaded.
        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            showEmptyView(adapter.getItemCount() == 0);
            return;
        }

        // Set before the thread starts, so a second call made while this request is pending
        // returns early.
        loading = true;
        if (!swipeRefresh.isRefreshing()) {
            showProgress();
        }

        //contact server
        final HashMap<String, Object> params = new HashMap<>();
        if (sortIndex == 0) {
            params.put("sort", "latest");
        } else if (sortIndex == 1) {
            params.put("sort", "rate");
        } else if (sortIndex == 2) {
            params.put("sort", "download");
        }

        if (categoryIndex == 0) {
            params.put("cat", "all");
        } else if (categoryIndex == 1) {
            params.put("cat", "mcworld");
        } else if (categoryIndex == 2) {
            params.put("cat", "mcpack");
        }

        // The first page omits start; later pages send the count already received, e.g. after two
        // pages of 20 items start is 40.
        if (offset > 0) {
            params.put("start", offset);
        }

        DebugLog.debug(DebugLog.callerTag(), "Load Item... " + params);
        // The call runs off the main thread; its callback touches views and the loading flag, so
        // the result is posted back to handler.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().fetchGuides(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean ok, final String message, final Object response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner, loading flag and refresh indicator are reset before
                                // ok is checked, so after a failed request the next scroll or
                                // refresh can try again.
                                hideProgress();
                                loading = false;
                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }

                                if (!ok) {
                                    // On failure the response body is cast to JSONObject to build
                                    // the error message.
                                    Messages.showJsonError(context, (JSONObject) response);
                                    
                                    return;
                                }

                                try {
                                    // Only an array body is used; any other successful body leaves
                                    // offset and endReached unchanged.
                                    if (response instanceof JSONArray) {
                                        List items = JsonUtils.jsonArrayToList((JSONArray) response);
                                        appendItems(items);
                                        // offset counts every entry in the page, including entries
                                        // that appendItems drops for not being maps, so start
                                        // follows the server's raw item count.
                                        offset += items.size();
                                        // The list is marked ended only after one further request
                                        // returns no items.
                                        if (items.size() == 0) {
                                            endReached = true;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Posted to the main thread; a dialog is created if the field is null, and it is dismissed
     * only while the fragment is attached to an activity.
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
                    if (getActivity() != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } 
        });
    }

    /**
     * Before setupViews has built the adapter there is nothing to reload, so only the spinner is
     * hidden.
     */
    public void reload() {
        if (adapter == null) {
            hideProgress();
            return;
        }
        offset = 0;
        endReached = false;
        // Clearing the adapter also empties allGuides, so the guide lists passed to the detail
        // screen restart with the first page.
        adapter.clear();
        // Recycled views are dropped so no card from the old list is reused with stale sizes.
        recyclerView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        loadItems();
    }

    /**
     * Keeps only map entries and copies each into a new HashMap; the same copies go into both the
     * displayed list and allGuides, so changes made through updateItem or updateRate appear in
     * both.
     */
    public void appendItems(List items) {
        ArrayList<HashMap> list = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof HashMap) {
                list.add(new HashMap<String, Object>((HashMap) item));
            }
        }

        if (list.size() > 0) {
            this.adapter.addItems(list);
            this.adapter.allGuides.addAll(list);
            // The inserted range starts at the old count: with 10 items shown and 5 added,
            // getItemCount is 15 and the range covers positions 10 to 14.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyItemRangeInserted(adapter.getItemCount() - list.size(), list.size());
            
        }
    }

    /**
     * Mirrors hideProgress: posted to the main thread, creates the dialog if the field is null,
     * and shows it only while attached and not already showing.
     */
    public void showProgress() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    if (getActivity() != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                        
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.warn(DebugLog.callerTag(), "Activity Result..." + data + ", " + requestCode);

        // Cancelled or failed results change nothing and skip verifyIntegrity.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request code 500 is the one the adapter uses when it opens the detail screen.
        if ((requestCode == 500 || requestCode == 600) && data != null && this.adapter != null) {
            // UPDATE_INFO copies bookmarked and stat onto the matching item and returns before
            // verifyIntegrity.
            if (data.hasExtra("UPDATE_INFO")) {
                this.adapter.updateItem((HashMap) data.getSerializableExtra("UPDATE_INFO"));
                return;
            } else {
                String addonId = data.hasExtra("EXTRA_ADDON_ID") ? data.getStringExtra("EXTRA_ADDON_ID") : null;
                // Without an addon id there is nothing to match, so this path also returns before
                // verifyIntegrity.
                if (addonId == null || addonId.length() == 0) {
                    DebugLog.debug(DebugLog.callerTag(), "Update falied... empty addonId " + addonId);
                    return;
                }

                if (data.hasExtra("RATE")) {
                    this.adapter.updateRate(addonId, (HashMap) data.getSerializableExtra("RATE"));
                }
            }
        }

        // Reached for other OK request codes and after the RATE path.
        InterstitialAdManager.verifyIntegrity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        // context and handler are set before setupViews, because its reload chain uses both.
        context = getContext();

        // Remote config is obtained only when Play services are available; otherwise the field
        // stays null.
        if (AdsManager.getInstance().isPlayServicesAvailable(getActivity()))
            remoteConfig = FirebaseRemoteConfig.getInstance();

        handler = new Handler(Looper.getMainLooper());
        DebugLog.debug(DebugLog.callerTag(), "Created Category");
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog is not left showing after the fragment is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(DebugLog.callerTag(), "Resume.. category");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so results posted while the fragment is stopped
        // are not delivered here.
        MainThreadBus.getInstance().register(subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(subscriber);
    }
}
