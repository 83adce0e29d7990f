/*
 * Adapts a list of add-on records, each a HashMap from parsed JSON, into RecyclerView rows with a
 * thumbnail, title, tag chips, rating stars, review and download counts and an action button, and
 * can also host native ad rows. Callers fill it with addAll or clear, hand it the list's
 * LayoutManager through setLayoutManager, and get onLastItem when the final row binds. Row taps
 * open the detail or review screen for a result, while the action button can instead start a
 * direct download or install, both gated by isDownloadEnabled. Download callbacks are posted to
 * the main thread, where they update the URL-keyed progressMap and downloadTargets and redraw the
 * matching row. Installing copies the file out, may request an interstitial, and then fires an
 * ACTION_VIEW intent.
 */
package addons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.consent.AnalyticsTracker;
import app.consent.DebugLog;
import app.consent.ValueConverter;

import app.reviews.AdHelper;
import app.reviews.AppFlags;
import app.reviews.Messages;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import brarevo.minecraft.mods.spongebob.bikinibottom.AddonDetailActivity;
import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.DownloadManager;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;
import brarevo.minecraft.mods.spongebob.bikinibottom.ReviewActivity;

public class DimensionUtils extends RecyclerView.Adapter<DimensionUtils.ViewHolder> {
    /**
     * Fired from onBindViewHolder whenever the last position binds, so it can fire again each time
     * that row is rebound; receivers that load more pages should guard against duplicate requests.
     */
    public interface OnLastItemListener {
        public void onLastItem();
    }
    /**
     * Stays null when the constructor gets no listener, in which case notifyLastItem does nothing.
     */
    OnLastItemListener listener;

    /**
     * Holds a row's subviews in a string-keyed table filled once in onCreateViewHolder, so binding
     * looks views up by key instead of calling findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Hashtable<String,View> views;

        public ViewHolder(View view) {
            super(view);
            views = new Hashtable<>();
        }

        public View findView(String key) {
            return views.get(key);
        }
        /**
         * Returns null for a key that was never registered, and throws ClassCastException if the
         * registered view is not of the requested class, so the keys and classes used in binding
         * must match the inflated layouts.
         */
        public <T> T getView(String key, Class<T> clazz) {
            return clazz.cast(findView(key));
        }
        public void putView(String key, View view) {
            views.put(key, view);
        }
    }

    /**
     * Static, so it is shared by every adapter instance; it is only set when Play Services are
     * available, and every reader checks it for null and falls back to a ratio of 0.
     */
    private static FirebaseRemoteConfig remoteConfig;
    public final Context context;
    private Activity activity;
    private final LayoutInflater inflater;
    /**
     * Backs every adapter position: getItem, getItemCount, indexOfId and the update methods all
     * read this list, and addAll and clear change it together with allItems.
     */
    public final ArrayList<HashMap> items;
    private final ArrayList<HashMap> allItems;

    /**
     * Number of grid columns; it divides the screen width when sizing thumbnails, and a value
     * above 1 on a tablet switches rows and ads to equal margins on all sides.
     */
    private int columns;

    private int screenWidth;
    private int screenHeight;

    /**
     * Horizontal margin resource converted to dp by dividing the pixel size by the screen density.
     */
    private int margin;

    /**
     * Download URL to last reported percent; an entry exists from the start of a download until it
     * completes or fails, and getDownloadProgress reads it to restore the donut after a row is
     * recycled.
     */
    final HashMap<String,Integer> progressMap = new HashMap();
    /**
     * Download URL to add-on id, used to map a progress callback back to the row that started it;
     * entries are added in startDownload and removed on successful completion.
     */
    final HashMap<String,String> downloadTargets = new HashMap<>();
    /**
     * Registered with DownloadManager in the constructor only when downloads are enabled; both
     * callbacks post to uiHandler because they touch the shared maps and the row views.
     */
    final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onComplete(boolean success, String url, String filename) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(success) {
                        DebugLog.debug(DebugLog.callerTag(), "Direct Download] complete "+url + " : "+filename+" :: "+downloadTargets.containsKey(url));

                        // remove all item
                        if(progressMap.containsKey(url)) {
                            progressMap.remove(url);
                        }
                        if(downloadTargets.containsKey(url)) {
                            // Passing 100 makes updateDownloadProgress call notifyItemChanged, so
                            // the row rebinds, where isDownloaded now switches the button to Open.
                            updateDownloadProgress(downloadTargets.get(url), 100);
                            DebugLog.debug(DebugLog.callerTag(), "Direct Download] complete update progress  :  : " + filename);
                            downloadTargets.remove(url);
                        }
                    } else {
                        // A failed download only drops its progress entry; the row is not redrawn
                        // here and keeps its donut until it is next bound.
                        Toast.makeText(context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                        progressMap.remove(url);
                    }
                }
            });

        }

        @Override
        public void onProgress(final String url, final Integer progress) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.debug(DebugLog.callerTag(), "Direct Download] in progress "+url + " : "+String.valueOf(progress) + " :: "+downloadTargets.containsKey(url));
                    // Stored before the view update so a row that scrolls out and back in shows
                    // the same percent when it is rebound.
                    progressMap.put(url, progress);
                    if(downloadTargets.containsKey(url)) {
                        updateDownloadProgress(downloadTargets.get(url), progress);
                    }
                }
            });
        }
    };

    /**
     * Handler for the action button; the button's tag holds the add-on map set during binding.
     * With downloads enabled, a downloaded add-on is installed and a single-file add-on is
     * downloaded; every other case, including an exception while starting the download, falls
     * through to the detail screen.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap info = (HashMap) v.getTag();
            if(isDownloadEnabled()) {
                String addonId = String.valueOf(info.get("id"));
                if(isDownloaded(info)) {
                    startDownloadDialog(info);
                    return;
                } else {
                    // direct download
                    if(info.containsKey("downloads") && info.get("downloads") instanceof ArrayList && ( ((ArrayList)info.get("downloads")).size() == 1) ) {
                        try {
                            Map payload = (Map) ((ArrayList) info.get("downloads")).get(0);
                            startDownloadFromMap(addonId, payload);
                            // Rebinds all rows so the started download shows its donut at 0, since
                            // startDownload has put 0 into progressMap.
                            notifyDataSetChanged();

                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Request code 500 is shared with directDetailClickListener, so the hosting activity
            // sees both detail launches the same way.
            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            ((Activity) context).startActivityForResult(intent, 500);

            // Gson accepts the single-quoted JSON here and yields a Map with one "from" entry for
            // the analytics event.
            AnalyticsTracker.getInstance().logCustomEvent(
                    "Open Detail Addon",
                    new Gson().fromJson("{'from':'item click more'}", Map.class)
                    );
        }
    };
    /**
     * Opens the review screen for the add-on stored on the tapped rating area, using request code
     * 600; the null tag check skips views that were never bound.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // more info
            if(view.getTag() != null) {
                Map info = (Map) view.getTag();
                String addonId = String.valueOf(info.get("id"));

                Intent reviewIntent = new Intent(context, ReviewActivity.class);

                reviewIntent.putExtra("EXTRA_ADDON_ID", addonId);
                // The creators value goes in as a Serializable extra, so it must be a serializable
                // collection such as the lists and maps Gson produces.
                if(info.containsKey("creators")) {
                    reviewIntent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
                }
                ((Activity) context).startActivityForResult(reviewIntent, 600);

                AnalyticsTracker.getInstance().logCustomEvent(
                        "Open Review",
                        new Gson().fromJson("{'from':'adodn item direct'}", Map.class)
                );
            }
        }
    };
    /**
     * Thumbnail tap handler: always opens the detail screen without the download shortcut or
     * analytics event used by the action button.
     */
    private View.OnClickListener directDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap info = (HashMap) v.getTag();

            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", info);
            ((Activity) context).startActivityForResult(intent, 500);
        }
    };

    /**
     * Picks the URL only when "downloads" has exactly one entry with a "url"; otherwise targetUrl
     * stays null and DownloadManager decides using the id alone.
     */
    public boolean isDownloaded(Map info) {
        String addonId = String.valueOf(info.get("id"));
        String targetUrl = null;

        if(info.containsKey("downloads") && info.get("downloads") instanceof ArrayList && ( ((ArrayList)info.get("downloads")).size() == 1) ) {
            try {
                Map payload = (Map) ((ArrayList) info.get("downloads")).get(0);
                if(payload.containsKey("url")) {
                    targetUrl = String.valueOf(payload.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return DownloadManager.getInstance().isDownloaded(context, addonId, targetUrl);
    }

    /**
     * Resolves the local file the same way isDownloaded does, shows the spinner, and after 500 ms
     * installs the file and hides the spinner, so the dialog is visible before the install work
     * runs on the main thread.
     */
    public void startDownloadDialog(Map info) {
        final String addonId = String.valueOf(info.get("id"));
        String targetUrl = null;

        if(info.containsKey("downloads") && info.get("downloads") instanceof ArrayList && ( ((ArrayList)info.get("downloads")).size() == 1) ) {
            try {
                Map payload = (Map) ((ArrayList) info.get("downloads")).get(0);
                if(payload.containsKey("url")) {
                    targetUrl = String.valueOf(payload.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String filePath = DownloadManager.getInstance().getFilePath(context, addonId, targetUrl);
        showProgress();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                installAddon(filePath, addonId);
                dismissProgress();
            }
        }, 500L);
    }

    /**
     * Walks the star images in order, subtracting one from the remaining rate per star. With five
     * stars and avg 2.5: stars one and two see 2.5 and 1.5, so they are selected and disabled;
     * star three sees 0.5, so it is selected and enabled (the partial star); stars four and five
     * see negative values and are neither.
     */
    private void updateRating(ViewHolder viewHolder, float avgRate) {
        RelativeLayout formReview = viewHolder.getView("form_review", RelativeLayout.class);
        for (int ii = 0; ii < formReview.getChildCount(); ii++) {
            if (formReview.getChildAt(ii) instanceof ImageView) {
                ImageView child = (ImageView) formReview.getChildAt(ii);
                // enable star only for a partial rate
                if (avgRate <= 0 || avgRate >= 1) {
                    child.setEnabled(false);
                } else {
                    child.setEnabled(true);
                }
                child.setSelected(avgRate > 0);
                avgRate = avgRate - 1;
            }
        }
    }

    /**
     * Redraws one row's download state; it needs a layout manager from setLayoutManager, and any
     * exception, such as a missing row, is logged and ignored.
     */
    public void updateDownloadProgress(String id, final Integer progress) {
        if(id == null || layoutManager == null) {
            return;
        }

        try {
            int index = indexOfId(id);
            // At 100 the whole row is rebound so the button, icon and donut all reflect the
            // finished download; lower values only move the donut.
            if (progress == 100) {
                // redraw completely for 100%
                notifyItemChanged(index);
                return;
            }

            // findViewByPosition returns null for a row that is off screen, and the resulting
            // exception is caught below, so off-screen rows pick up progress from progressMap when
            // they are next bound.
            View itemView = layoutManager.findViewByPosition(index);
            if(itemView.findViewById(R.id.progress_download) != null) {
                ((DonutProgress) itemView.findViewById(R.id.progress_download)).setProgress(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored percent for the add-on's single download URL, or -1 when there is no
     * single URL or no active download for it.
     */
    private int getDownloadProgress(Map info) {
        String targetUrl = null;
        int progress = -1;

        if(info.containsKey("downloads") && info.get("downloads") instanceof ArrayList && ( ((ArrayList)info.get("downloads")).size() == 1) ) {
            try {
                Map payload = (Map) ((ArrayList) info.get("downloads")).get(0);
                if(payload.containsKey("url")) {
                    targetUrl = String.valueOf(payload.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(targetUrl != null && progressMap != null && progressMap.containsKey(targetUrl)) {
            progress = progressMap.get(targetUrl);
        }

        return progress;
    }

    /**
     * Compares ids as strings, so a numeric id 42 and the string "42" both match; returns -1 for a
     * null or unknown id.
     */
    private int indexOfId(String addonId) {
        if(addonId == null) {
            return -1;
        }
        int ii = 0;
        for(final HashMap info : items) {
            if(info.containsKey("id") && info.get("id").toString().contentEquals(addonId)) {
                return ii;
            }
            ii++;
        }
        return -1;
    }

    /**
     * The context must be an Activity: it is cast to one to read the display size here and to
     * start activities for a result in the click handlers.
     */
    public DimensionUtils(final Context context, final int columns, OnLastItemListener _listener, Activity activity) {
        if(_listener != null) {
            this.listener = _listener;
        }
        this.context = context;
        this.activity = activity;

        // Writes the static field, so creating any adapter instance sets the config seen by all of
        // them.
        if(AdsManager.getInstance().isPlayServicesAvailable(context)) {
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        allItems = new ArrayList<>();

        this.columns = columns;
        // screen size
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // getDimension returns pixels; pxToDp turns, e.g., 32 px at density 2.0 into 16.
        margin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        margin = pxToDp(margin);

        // Only a starting value; getNativeRatio resets it on every call.
        nativeRatio = 0.1;

        // Only an enabled adapter registers with DownloadManager, so progress callbacks reach rows
        // only in that case.
        if(isDownloadEnabled()) {
            DownloadManager.getInstance().setAdapterListener(this, downloadListener);
        }
    }

    /**
     * Its result gates listener registration in the constructor, the download shortcut in
     * detailClickListener and the download button state in onBindViewHolder; here it returns false
     * in every case.
     */
    public boolean isDownloadEnabled() {
        return false;
    }

    /**
     * Ad holders register only "ads_container". MODE_EXPRESS_AD binds it as a LinearLayout and
     * MODE_ADVANCED_AD as a FrameLayout, so the layouts must use those types. Unknown view types
     * get the addon row.
     */
    @Override
    public ViewHolder onCreateViewHolder (ViewGroup parent,int viewType){
        // Add-on row: every view binding reads is registered under its key, and "form_review" maps
        // to the R.id.review_images container.
        if(viewType == GuideMode.MODE_NONE) {
            View itemView = inflater.inflate(R.layout.item_addon, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            vh.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
            vh.putView("txt_title", itemView.findViewById(R.id.txt_title));
            vh.putView("layout_types", itemView.findViewById(R.id.layout_types));
            vh.putView("btn_more", itemView.findViewById(R.id.btn_more));
            vh.putView("btn_more_icon", itemView.findViewById(R.id.btn_more_icon));
            vh.putView("btn_more_bg", itemView.findViewById(R.id.btn_more_bg));
            vh.putView("progress_download", itemView.findViewById(R.id.progress_download));

            vh.putView("form_review", itemView.findViewById(R.id.review_images));
            vh.putView("txt_review_count", itemView.findViewById(R.id.txt_review_count));
            vh.putView("txt_download_count", itemView.findViewById(R.id.txt_download_count));
            vh.putView("img_badge", itemView.findViewById(R.id.badge_new));

            return vh;
        } else if(viewType == GuideMode.MODE_EXPRESS_AD) {
            View itemView = inflater.inflate(R.layout.item_admob_native_express, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            vh.putView("ads_container", itemView.findViewById(R.id.ads_container));
            return vh;
        } else if(viewType == GuideMode.MODE_ADVANCED_AD) {
            View itemView = inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            vh.putView("ads_container", itemView.findViewById(R.id.ads_container));
            return vh;
        }

        // Same registrations as the add-on row, so any view type not handled above binds safely as
        // an add-on.
        View itemView = inflater.inflate(R.layout.item_addon, parent, false);
        ViewHolder vh = new ViewHolder(itemView);
        vh.putView("img_thumbnail", itemView.findViewById(R.id.img_thumbnail));
        vh.putView("txt_title", itemView.findViewById(R.id.txt_title));
        vh.putView("layout_types", itemView.findViewById(R.id.layout_types));
        vh.putView("btn_more", itemView.findViewById(R.id.btn_more));
        vh.putView("btn_more_icon", itemView.findViewById(R.id.btn_more_icon));
        vh.putView("btn_more_bg", itemView.findViewById(R.id.btn_more_bg));
        vh.putView("progress_download", itemView.findViewById(R.id.progress_download));

        vh.putView("form_review", itemView.findViewById(R.id.review_images));
        vh.putView("txt_review_count", itemView.findViewById(R.id.txt_review_count));
        vh.putView("txt_download_count", itemView.findViewById(R.id.txt_download_count));
        vh.putView("img_badge", itemView.findViewById(R.id.badge_new));
        return vh;
    }
    /**
     * A new Random seeded from the clock is created per call; the result lies in [0, 100).
     */
    public static double randomPercent() {
        double min = 0; double max = 100;
        double ran = new Random(System.nanoTime()).nextDouble() * (max - min) + min;
        return ran;
    }
    /**
     * Returns an int in [0, last) for positive last, since the double is truncated; last 0 gives
     * 0.
     */
    public static int randomIndex(int last) {
        int min = 0; int max = last;
        int ran = (int) (new Random(System.nanoTime()).nextDouble() * (max - min) + min);
        DebugLog.debug(DebugLog.callerTag(), "Idx "+last+", "+ran);
        return ran;
    }
    /**
     * Returns false whenever AppFlags.thirdFlag is off; otherwise it draws a random percent and
     * compares it with the ratio. For ratio 0.1 the threshold is 10, so a draw of 7.3 shows the ad
     * and 42.0 does not, about one call in ten.
     */
    public static boolean shouldShowAd(double ratio) {

        if(!AppFlags.thirdFlag) {
            return false;
        }

        double percent = ratio * 100.f;
        double r = randomPercent();

        DebugLog.debug(DebugLog.callerTag(), "DEBUG NATIVE :: Check "+r+", "+percent);
        if(r < percent) {
            return true;
        }
        return false;
    }
    /**
     * Called during binding, so the listener runs on the main thread inside onBindViewHolder.
     */
    private void notifyLastItem() {
        if(this.listener != null) {
            DebugLog.debug(DebugLog.callerTag(), "Last Item viewd...... listener called..");
            this.listener.onLastItem();
        }
    }
    private static double nativeRatio;
    /**
     * Resets the ratio to 0.10 on every call; the remote "ad_native_ratio_count" value is only
     * written to the debug log, not returned.
     */
    public static double getNativeRatio() {
        // unit 10%
        nativeRatio = 0.10;
        if(remoteConfig != null) {
            DebugLog.debug(DebugLog.callerTag(), "Native Ads 111 ... get Ratio Count :: ad_native_ratio_count :: "+ remoteConfig.getDouble("ad_native_ratio_count"));
        }
        DebugLog.debug(DebugLog.callerTag(), "Native Ads ... get Ratio Count :: "+nativeRatio);
        return nativeRatio;
    }
    /**
     * Does not notify the RecyclerView; callers must call a notify method afterwards for new rows
     * to appear.
     */
    public void addAll(List<? extends HashMap> infos) {
        items.addAll(infos);
        allItems.addAll(infos);
    }
    /**
     * Like addAll, leaves notification to the caller.
     */
    public void clear() {
        items.clear();
        allItems.clear();
    }
    /**
     * True for the large and xlarge screen-size buckets, i.e. when the masked size bits are at
     * least SCREENLAYOUT_SIZE_LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Shows one ad in the container: an Amazon AdLayout stored under "AMAZONADS_ITEM" takes
     * priority, otherwise the "ADMOB_ITEM" value must be an AdMob NativeAd, which fills a freshly
     * inflated unified ad view.
     */
    private void bindNativeAd(ViewGroup container, Map nativeAdMap) {

        // Clean Up
        container.setVisibility(View.VISIBLE);
        // The container is made visible again after the retry path hid it, and emptied so a
        // recycled row never stacks a second ad.
        container.removeAllViews();

        Object nativeAdObj = nativeAdMap.get("ADMOB_ITEM");
        if(nativeAdMap.containsKey("AMAZONADS_ITEM")) {
            container.addView((AdLayout) nativeAdMap.get("AMAZONADS_ITEM"));

            DebugLog.logWarningText(DebugLog.callerTag(), "ADS] AmazonNativeAds added ");
        } else {
            NativeAd nativeAd = (NativeAd) nativeAdObj;
            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);

            DebugLog.debug(DebugLog.callerTag(), "DBG NATIVE ADS (Unified Ad)"+nativeAdObj +" :: "+adView);
            if (adView != null) {
                AdsManager.getInstance().populateNativeAdView(nativeAd, adView);
                container.addView(adView);
            }
        }

        // For Tablet Layout and columnar layout
        if(isTablet(context) && columns > 1) {
            try {
                int mar = dpToPx(4);
                DebugLog.debug(DebugLog.callerTag(), "Ads Params "+ container.getChildAt(0).getLayoutParams());
                ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).setMargins(mar, mar, mar, mar);
            } catch (ClassCastException | NullPointerException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks AdsManager for the ad at idx once a second until one is returned, then binds it into
     * the container captured at the first call; there is no retry limit.
     */
    public void loadNativeAdWithRetry(final ViewGroup container, final int idx) {
        HashMap nativeAdMap = AdsManager.getInstance().getNativeAd(context, idx);
        if(nativeAdMap == null) {
            // retry until the ad is ready
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNativeAdWithRetry(container, idx);
                }
            }, 1000L);
        } else {
            bindNativeAd(container, nativeAdMap);
        }
    }

    /**
     * The file is copied out first, and the copy's path is the one launched. Below N its MIME type
     * is "application/" and the extension without its dot, e.g. "application/mcpack".
     */
    public boolean installAddon(String filePath, String id) {
        // The existence check below applies to the copy, so if copying fails the user gets the
        // missing-file toast and false.
        String publicPath = AddonDetailActivity.copyToPublicStorage(filePath);

        File fileObject = new File(publicPath);

        if (fileObject.exists()) {
            // For "/sdcard/x/pack.mcpack" this yields "mcpack".
            String extension = publicPath.substring(publicPath.lastIndexOf(".") + 1);

            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context,
                        "brarevo.minecraft.mods.spongebob.bikinibottom.provider",
                        fileObject);
                intent = new Intent(Intent.ACTION_VIEW, contentUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.fromFile(fileObject);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/" + extension);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // launch
            double ratio = 0.0;
            // The interstitial is requested only when AppFlags.thirdFlag is on, with the remote
            // launch ratio or 0.0 when config is absent; its dismiss callback only logs, so the
            // install launch below does not wait for it.
            if(AppFlags.thirdFlag) {
                if(remoteConfig != null) {
                    ratio = remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble();
                }
                AdsManager.getInstance().showInterstitial(context, ratio, new AdsManager.DismissListener() {
                    @Override
                    public void onDismiss() {
                        DebugLog.debug(DebugLog.callerTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                    }
                }, this.activity);
            }

            // Returns true only when an app accepted the intent; no handler triggers the not-found
            // toast and a failure event.
            try {
                context.startActivity(intent);

                Map<String, String> params = new HashMap<>();
                params.put("addonid", id);
                AnalyticsTracker.getInstance().logEvent(
                        "Install Addon in List",
                        params);
                return true;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                AnalyticsTracker.getInstance().logEvent(
                        "Install Failed in List",
                        new Gson().fromJson("{'error':'not found minecraft'}", Map.class)
                );
            }
        } else {
            // renew install
            Toast.makeText(context, context.getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().logEvent(
                    "Install Re-download",
                    new Gson().fromJson("{'error':'not found addon'}", Map.class)
            );
        }
        return false;
    }

    @Override
    public void onBindViewHolder (final ViewHolder holder,int position){

        // True only for the final position: with 20 items, binding position 19 gives 20 <= 20.
        if(getItemCount() <= position + 1) {
            // last item
            notifyLastItem();
        }

        HashMap info = getItem(position);
        // An "IDX" key in the item selects which loaded native ad to show, defaulting to index 0;
        // its value must be an Integer for the cast.
        if(getItemViewType(position) == GuideMode.MODE_ADVANCED_AD) {
            int idx = 0;
            if(info.containsKey("IDX")) {
                idx = (int) info.get("IDX");
            }

            final Map nativeAdMap = AdsManager.getInstance().getNativeAd(context, idx);

            // With no ad ready the container is hidden and polled; bindNativeAd shows it once an
            // ad arrives.
            if(nativeAdMap == null) {
                FrameLayout container = holder.getView("ads_container", FrameLayout.class);
                container.setVisibility(View.GONE);

                loadNativeAdWithRetry(container, idx);

                return;
            }

            bindNativeAd(holder.getView("ads_container", FrameLayout.class), nativeAdMap);
        } else if(getItemViewType(position) == GuideMode.MODE_EXPRESS_AD) {
            final LinearLayout container = holder.getView("ads_container", LinearLayout.class);

            // The container is tagged "ID:<item ID>"; an ad belonging to another item is removed
            // so a recycled row reloads its own ad, while the same item keeps the loaded one.
            if (container.getTag() != null && !container.getTag().toString().endsWith(info.get("ID").toString())) {
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }
            if (container.getChildCount() == 0) {

                // A new ad is created only for an empty container and only when
                // AppFlags.secondFlag is on; otherwise the row stays empty.
                if (AppFlags.secondFlag) {
                    // Amazon기준
                    AdLayout adView = new AdLayout(context, AdSize.SIZE_300x250);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    container.setTag("ID:"+info.get("ID"));
                    container.addView(adView, params);

                    AdTargetingOptions targetingOptions = new AdTargetingOptions();
                    adView.loadAd(targetingOptions);
                    adView.setListener(new AdListener() {
                        @Override
                        public void onAdCollapsed(final Ad ad) {
                        }

                        @Override
                        public void onAdDismissed(final Ad ad) {
                        }

                        @Override
                        public void onAdExpanded(final Ad ad) {
                        }

                        @Override
                        public void onAdFailedToLoad(final Ad ad, final AdError error) {
                        }

                        @Override
                        public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
                        }
                    });
                }
            }
        } else {
            try {

                // Any NullPointerException in the thumbnail block, such as a missing "images" list
                // or image "url", is logged and the rest of the row still binds.
                SimpleDraweeView img_thumb = holder.getView("img_thumbnail", SimpleDraweeView.class);
                img_thumb.setClickable(false);

                // update margin
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // dpToPx(4) is 8 px at density 2.0; multi-column tablets get it on all sides,
                // other layouts only above and below.
                int mar = dpToPx(4);
                if(isTablet(context) && columns > 1) {
                    params.setMargins(mar, mar, mar, mar);
                } else {
                    params.setMargins(0, mar, 0, mar);
                }

                ((LinearLayout)img_thumb.getParent().getParent().getParent()).setLayoutParams(params);

                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                img_thumb.setLayoutParams(rParams);

                ((RelativeLayout)img_thumb.getParent()).setClickable(true);
                ((RelativeLayout)img_thumb.getParent()).setTag(info);
                ((RelativeLayout)img_thumb.getParent()).setOnClickListener(directDetailClickListener);

                // Missing image sizes default to the screen width by a third of it, i.e. a 3:1
                // ratio.
                int screenThird = screenWidth / 3;

                if(((ArrayList) info.get("images")).size() > 0) {
                    Map image = (Map) ((ArrayList) info.get("images")).get(0);

                    int width = ValueConverter.convertOrDefault(image.get("width"), Integer.class, screenWidth).intValue();
                    int height = ValueConverter.convertOrDefault(image.get("height"), Integer.class, screenThird).intValue();

                    float ratio = (float)width / (float)height;

                    // item width
                    float itemWidth = ((float) screenWidth - dpToPx(32)) / this.columns - dpToPx(8);

                    int minHeight = Math.round(itemWidth/ratio);
                    img_thumb.setMinimumHeight(minHeight);

                    DebugLog.debug(DebugLog.callerTag(), "Item.. "+itemWidth+", "+minHeight);

                    String url = image.get("url").toString();
                    DebugLog.debug(DebugLog.callerTag(), "Load Image URL (AFTER): "+url);
                    img_thumb.setImageURI(url);
                } else {
                    // a recycled row must not keep the previous add-on's image
                    img_thumb.setImageURI((String) null);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // String.valueOf shows the text "null" for an item with no title.
            holder.getView("txt_title", TextView.class).setText(String.valueOf(info.get("title")));

            // onCreateViewHolder registers no "txt_kind", so rows created there always take the
            // tag-chip branch.
            if(holder.findView("txt_kind") != null) {
                holder.getView("txt_kind", TextView.class).setText(AdHelper.typeLabel(String.valueOf(info.get("type"))));
            } else if(holder.findView("layout_types") != null) {
                bindTags(info, holder.getView("layout_types", FlowLayout.class));
            }

            // The add-on map rides on the button's tag so detailClickListener can read it.
            holder.getView("btn_more", Button.class).setOnClickListener(detailClickListener);
            holder.getView("btn_more", Button.class).setTag(info);
            holder.getView("btn_more", Button.class).setText("More");

            // icon based styling
            if(holder.findView("btn_more_icon") != null) {
                holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
            }
            if(holder.findView("btn_more_bg") != null) {
                holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
            }

            // Hidden by default so a recycled row does not keep another item's donut; the download
            // branch below may show it again.
            if(holder.findView("progress_download") != null) {
                holder.findView("progress_download").setVisibility(View.GONE);
            }

            if(isDownloadEnabled()) {
                if (info.containsKey("downloads") && info.get("downloads") instanceof ArrayList && (((ArrayList) info.get("downloads")).size() == 1)) {
                    // set download
                    if(holder.findView("progress_download") != null) {
                        DonutProgress progress = holder.getView("progress_download", DonutProgress.class);
                        int progressInt = getDownloadProgress(info);
                        // A negative value means no active download and 100 means finished, so the
                        // donut shows only for 0 to 99.
                        if(progressInt >= 0 && progressInt != 100) {
                            progress.setProgress(progressInt);
                            progress.setVisibility(View.VISIBLE);
                        } else {
                            progress.setVisibility(View.GONE);
                            progress.setProgress(-1);
                        }
                    }

                    Button button = holder.getView("btn_more", Button.class);
                    // A downloaded add-on gets the Open label, icon and background, and the donut
                    // is hidden; otherwise the Get style is shown.
                    if (isDownloaded(info)) {
                        button.setText("Open");
                        if(holder.findView("btn_more_icon") != null) {
                            holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
                        }
                        if(holder.findView("btn_more_bg") != null) {
                            holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
                        }
                        if(holder.findView("progress_download") != null) {
                            holder.findView("progress_download").setVisibility(View.GONE);
                        }
                    } else {
                        button.setText("Get");

                        if(holder.findView("btn_more_icon") != null) {
                            holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
                        }
                        if(holder.findView("btn_more_bg") != null) {
                            holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
                        }
                    }
                }
            }

            // Stats are optional; any missing level leaves the counts at 0 and the rate at 0,
            // which draws no selected stars.
            int downloadCount = 0;
            int reviewCount = 0;
            float avgRate = 0.f;
            if(info.containsKey("stat")) {
                Map stat = (Map) info.get("stat");
                if(stat.containsKey("rate")) {
                    Map rate = (Map) stat.get("rate");
                    if(rate.containsKey("count")) {
                        int count = (int) ValueConverter.convert(rate.get("count"), Integer.class);
                    }
                    if(rate.containsKey("sum")) {
                        double sum = (double) ValueConverter.convert(rate.get("sum"), Double.class);
                    }
                    if(rate.containsKey("avg")) {
                        avgRate = (float) ValueConverter.convert(rate.get("avg"), Float.class);
                    }
                }
                if(stat.containsKey("review")) {
                    Map rate = (Map) stat.get("review");
                    if(rate.containsKey("count")) {
                        reviewCount = (int) ValueConverter.convert(rate.get("count"), Integer.class);

                        // The download count is read only inside the review-count branch, so an
                        // item without "review.count" shows 0 downloads even when it has a
                        // download count.
                        if(stat.containsKey("download")) {
                            Map download = (Map) stat.get("download");
                            if(download.containsKey("count")) {
                                downloadCount = (int) ValueConverter.convert(download.get("count"), Integer.class);
                            }
                        }
                    }
                }
            }
            this.updateRating(holder, avgRate);

            // goto Review
            RelativeLayout formReview = holder.getView("form_review", RelativeLayout.class);
            formReview.setClickable(true);
            formReview.setOnClickListener(reviewClickListener);
            formReview.setTag(info);

            holder.getView("txt_review_count", TextView.class).setText(AdHelper.formatCount(reviewCount, true));
            holder.getView("txt_download_count", TextView.class).setText(AdHelper.formatCount(downloadCount, true));

            // Items with a "badge" show it, selected when the badge type is "dark" in any case;
            // items without one hide it with INVISIBLE, so the row layout keeps its space.
            if (info.containsKey("badge")) {
                holder.getView("img_badge", ImageView.class).setVisibility(View.VISIBLE);

                try {
                    holder.findView("img_badge").setSelected(((Map) info.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                holder.getView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posted to the main thread so it can be called from any thread; the dialog is created lazily
     * if needed, and IllegalArgumentException, as from a window no longer attached, is only
     * logged.
     */
    public void dismissProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(context,
                                R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Main-looper handler shared by the download callbacks, the progress dialog and the delayed
     * install; callbacks use it only after construction, so its declaration order does not matter.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by showProgress or dismissProgress and reused for later installs.
     */
    public ProgressDialog progressDialog;
    /**
     * Posted like dismissProgress, so a show followed by a dismiss runs in that order on the main
     * thread.
     */
    private void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(context,
                                R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads "url" and "md5" from the download entry, turning missing values into null, which
     * startDownload rejects with a toast.
     */
    public void startDownloadFromMap(String addonId, Map data) {
        String url = Objects.toString(data.get("url"), null);
        String md5 = Objects.toString(data.get("md5"), null);

        startDownload(addonId, url, md5, null, null);
    }
    /**
     * Requests an interstitial at the remote download ratio (0 without config), then validates
     * input, queues the download, records it with ApiClient and registers it in the progress maps.
     */
    private void startDownload(String addonId, String url, String md5, ProgressBar bar, String saveAs) {
        DebugLog.debug(DebugLog.callerTag(), "Direct Download] start "+addonId + " : "+url + " : "+md5);

        double ratio = 0.f;
        if(remoteConfig != null) {
            ratio = remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble();
        }
        AdsManager.getInstance().showInterstitial(context, ratio, null, this.activity);

        // The do-while(false) lets each failure break out to the end without the remaining steps.
        do {
            // Both a URL and an MD5 hash are required; the hash is passed to DownloadManager with
            // the file.
            if(md5 == null || url == null) {
                Toast.makeText(context, context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                break;
            }

            String targetDir = DownloadManager.getInstance().getDownloadDir(context, "Download");
            String file = url.substring(url.lastIndexOf("/"));
            file = file.replace("/", "");
            if(saveAs != null) {
                file = saveAs;
            }

            // ends with /
            if (!targetDir.endsWith("/")) {
                targetDir = targetDir + "/";
            }
            targetDir = targetDir+"/"+addonId+"/";

            // start downloading
            boolean downloadAdded = DownloadManager.getInstance().startDownload(url, targetDir+file, md5, null);
            DebugLog.debug(DebugLog.callerTag(), "Direct Download] started ? "+addonId + " : "+downloadAdded);
            if (!downloadAdded) {
                Messages.showDialog(context, context.getString(R.string.error_too_many_downloads_exist));
                AnalyticsTracker.getInstance().logEvent(
                        "Download Failed In List",
                        new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class)
                );
                break;
            }

            // update download
            ApiClient.getInstance().markDownloaded(context, addonId);

            if(bar != null) {
                bar.setVisibility(View.VISIBLE);
                bar.setProgress(0);
            }
            // Both maps are keyed by URL so downloadListener can find the percent and the add-on
            // id for each callback.
            progressMap.put(url, 0);
            downloadTargets.put(url, addonId);

            Map<String, String> params = new HashMap<>();
            params.put("addonid", addonId);
            params.put("url", url);
            params.put("md5", md5);
            AnalyticsTracker.getInstance().logEvent(
                    "Download Start In List",
                    params
            );
        } while (false);

    }
    /**
     * Uses system display metrics, not the context's: 4 dp at density 2.0 is 8 px, truncated
     * toward zero.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Inverse of dpToPx with the same truncation: 33 px at density 2.0 gives 16.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public HashMap getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns MODE_NONE for every position, so all rows are created and bound as add-on rows.
     */
    @Override
    public int getItemViewType(int position) {
        return GuideMode.MODE_NONE;
    }


    /**
     * The position is returned as the id, so ids change when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Needed by updateDownloadProgress to find visible rows; while it is null, progress updates
     * are skipped.
     */
    private RecyclerView.LayoutManager layoutManager;
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
    }

    /**
     * Clears previous chips first so a recycled row shows only this item's tags. A "tags" list
     * draws one chip per HashMap entry, an item with only a "type" gets one grey chip, and an item
     * with neither hides the layout.
     */
    private void bindTags(Map info, FlowLayout layout) {
        layout.removeAllViewsInLayout();
        layout.setVisibility(View.VISIBLE);

        if(info.containsKey("tags")) {
            DebugLog.debug(DebugLog.callerTag(), "Tag Make "+info.get("tags"));
            if(info.get("tags") instanceof ArrayList) {
                for(Object tag : (ArrayList) info.get("tags")) {
                    if(tag instanceof HashMap) {
                        AdHelper.addTag(context, (HashMap) tag, layout);
                    }
                }
            }
        } else if(info.containsKey("type")) {
            // old type support
            View tag_item = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            TextView tag_name = tag_item.findViewById(R.id.txt_type);
            tag_name.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));

            String typeName = String.valueOf(info.get("type"));
            // The two known package types use localized labels; any other type is shown as its raw
            // string.
            if (info.get("type").toString().contentEquals("mcpack")) {
                typeName = context.getString(R.string.mcpack);
            } else if (info.get("type").toString().contentEquals("mcworld")) {
                typeName = context.getString(R.string.mcworld);
            }

            tag_name.setText(typeName);
            layout.addView(tag_item);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
    /**
     * Finds the first item whose id string matches, copies only "bookmarked" and "stat" into it,
     * rebinds all rows and stops; an item lacking an id is logged and skipped.
     */
    public void updateItem(HashMap item) {
        if(item instanceof HashMap) {
            boolean contained = items.contains(item);
            int index = items.indexOf(item);
            DebugLog.debug(DebugLog.callerTag(), "UPDATE..."+contained+" :: "+index);

            for(HashMap _item : items) {
                try {
                    if (_item.get("id").toString().contentEquals(item.get("id").toString())) {
                        if (item.containsKey("bookmarked")) {
                            _item.put("bookmarked", item.get("bookmarked"));
                        }
                        if (item.containsKey("stat")) {
                            _item.put("stat", item.get("stat"));
                        }
                        DebugLog.debug(DebugLog.callerTag(), "UPDATE...INFO :: " + _item);
                        notifyDataSetChanged();
                        return;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Replaces the "rate" part of the matching item's stats and rebinds all rows. The matching
     * item must already have a "stat" HashMap, and only the first match is updated.
     */
    public void updateReviewStats(String addonId, HashMap stats) {
        if(addonId == null || !(stats instanceof HashMap)) {
            return;
        }

        for(HashMap _item : items) {
            if(!_item.containsKey("id")) {
                DebugLog.debug(DebugLog.callerTag(), "ITEM ::: "+_item);
            } else {
                if (_item.get("id").toString().contentEquals(addonId)) {
                    HashMap stat = (HashMap) _item.get("stat");
                    stat.put("rate", stats);

                    _item.put("stat", stat);

                    DebugLog.debug(DebugLog.callerTag(), "Update Raview Form...INFO :: " + _item + " :: " + _item.containsKey("stat"));
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
