/*
 * Chooses and shows the app's full-screen ads (interstitial, rewarded and full-screen native) and
 * keeps a rotating pool of native ads for inline display, all through one lazily built singleton.
 * Firebase Remote Config supplies the display ratios, the ad order, the batch size and the refresh
 * interval; when it is absent each read falls back to a fixed default. initInterstitial must run
 * before showInterstitial can show anything, because it registers the per-Context map of loaded ad
 * and dismiss listener, and it also starts the rewarded and full-screen native loads.
 * loadNativeAds fills nativeAds through addNativeAd, and getNativeAd reads from it and flags when
 * a reload is due.
 */
package brarevo.minecraft.mods.spongebob.bikinibottom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import addons.DimensionUtils;

import app.consent.ConsentManager;
import app.consent.DebugLog;
import app.reviews.AppFlags;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AdsManager {
    /**
     * Lazily created by getInstance; the private helpers also reach the object through
     * getInstance, so they use this same instance.
     */
    private static AdsManager _instance = null;

    /**
     * Callback for the caller of showInterstitial: it runs when the shown AdMob interstitial is
     * dismissed, or at once when there is no ad to show.
     */
    public interface DismissListener {
        public void onDismiss();
    }

    /**
     * addNativeAd calls onLoaded once per arriving ad, always with success true, that ad and the
     * whole nativeAds list.
     */
    public interface NativeAdLoadListener {
        public void onLoaded(boolean success, Object adObject, List adList);
    }

    /**
     * Most recent interstitial delivered to the load callback; it is also the value stored under
     * "admob" in the registered map.
     */
    private InterstitialAd lastInterstitial;
    private AdLoader nativeLoader;
    private NativeAdLoadListener nativeLoadListener;
    /**
     * Number of native ads asked for in the latest loadNativeAds call, between 1 and 5;
     * reloadAfterFailures compares the failure count against it.
     */
    private int adLoadCount = 0;

    /**
     * Epoch time in seconds after which getNativeAd may flag a native reload; loadNativeAds and
     * getNativeAd both push it forward by the refresh interval.
     */
    private long nextRefreshTime = 0;

    /**
     * Pool of loaded native ads that getNativeAd reads from; addNativeAd writes into it at
     * nativeIndex.
     */
    public ArrayList nativeAds;
    /**
     * Slot that the next arriving native ad overwrites or appends at; resetting it to 0 makes a
     * new batch replace the pool from the front.
     */
    public int nativeIndex = 0;
    /**
     * Counts native load failures, but only while nativeAds exists; reloadAfterFailures resets it.
     */
    public int nativeFailCount = 0;

    /**
     * Null when Google Play services are unavailable, in which case every config read below uses
     * its default.
     */
    private FirebaseRemoteConfig remoteConfig;

    public InterstitialAd interstitialAd;
    /**
     * Maps each Context passed to initInterstitial to a map holding the loaded AdMob ad under
     * "admob" and a pending DismissListener under "listener".
     */
    public HashMap interstitialCallbacks;

    /**
     * Set by getNativeAd when the pool has been cycled past the refresh time; reloadIfNeeded
     * consumes it.
     */
    private boolean needsReload = false;

    private AdLoader spareLoader = null;
    public ArrayList<NativeAd> pendingNativeAds = null;

    private AdLoader fullscreenNativeLoader;

    /**
     * Queue of full-screen native ads, used first in, first out by pollFullscreenNative; it stays
     * null until prepareFullscreenNative runs, and addFullscreenNative drops ads while it is null.
     */
    public ArrayList fullscreenNativeAds;

    private RewardedAd rewardedAd;

    /**
     * Loaded rewarded ads; the one at index 0 is shown, and the dismissal callback in
     * initRewardedAd removes it.
     */
    public ArrayList rewardedAds;

    /**
     * Built in initInterstitial; loadInterstitial passes whatever this holds at the time of the
     * call.
     */
    private InterstitialAdLoadCallback interstitialLoadCallback;

    private RewardedAdLoadCallback rewardedLoadCallback;

    /**
     * MobileAds initialisation errors are only printed, so construction always finishes; Remote
     * Config is fetched only when Play services report SUCCESS.
     */
    public AdsManager() {
        try {
            MobileAds.initialize(MyApplication.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApplication.getContext()) == ConnectionResult.SUCCESS) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * Turns the reload flag set by getNativeAd into a new native batch. Resetting nativeIndex
     * first makes the incoming ads overwrite the pool from slot 0 instead of growing it.
     */
    public void reloadIfNeeded(Context context) {
        if(needsReload) {
            needsReload = false;
            nativeIndex = 0;
            DebugLog.warn(DebugLog.callerTag() ,"NativeAds Admob Native Ad Reload Ads");
            loadNativeAds(context, null);
        }
    }

    /**
     * Empties the pool and starts a fresh batch with no load listener.
     */
    public void resetAndLoad(Context context) {
        clearNativeAds();
        loadNativeAds(context, null);
    }

    /**
     * The list is replaced rather than cleared, so any caller that still holds the old list (such
     * as a NativeAdLoadListener given it earlier) keeps the old contents.
     */
    public void clearNativeAds() {
        nativeAds = null;
        nativeAds = new ArrayList();
        nativeIndex = 0;
        needsReload = false;
    }

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized AdsManager getInstance() {
        if (_instance == null) {
            _instance = new AdsManager();
        }

        return _instance;
    }

    /**
     * Shows an interstitial with probability ad_fullscreen_ratio_search (default 0.5). The random
     * value is compared against chance * 100, so it works on a 0–100 scale: with chance 0.3,
     * random 25 passes and random 40 does nothing.
     */
    public void showSearchInterstitial(Activity activity) {
        double chance = 0.5;

        if(remoteConfig != null) {
            chance = remoteConfig.getDouble("ad_fullscreen_ratio_search");
        }

        double random = DimensionUtils.randomPercent();

        DebugLog.warn(DebugLog.callerTag(), "Show Interstitial Search " + chance + " :: " + random);
        if(chance * 100 > random) {
            try {
                // True for any non-null activity, so the first ratio check runs unless activity is
                // null.
                if (activity instanceof Activity) {
                    float unityAdsRatio = 0;

                    if(remoteConfig != null) {
                        unityAdsRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
                    }
                    DebugLog.warn(DebugLog.callerTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);
                    // A hit on this ratio ends the method after logging, and no AdMob interstitial
                    // is shown.
                    if(DimensionUtils.shouldShowAd(unityAdsRatio)) {
                        DebugLog.warn(DebugLog.callerTag(), "Show Interstitial SHOWN UNITY");
                        return;
                    }
                }

                float vungleAdsRatio = 0;

                if(remoteConfig != null) {
                    vungleAdsRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
                }

                // check for vungle intestitial
                DebugLog.warn(DebugLog.callerTag(), "Show Interstitial Vungle Ads :: " + vungleAdsRatio);

                // Each ratio defaults to 0 without Remote Config; the AdMob interstitial is
                // reached only when this ratio and the next both miss.
                if(DimensionUtils.shouldShowAd(vungleAdsRatio)) {
                    DebugLog.warn(DebugLog.callerTag(), "Show Interstitial SHOWN VUNGLE");
                } else {
                    double applovinAdsRatio = 0;

                    if(remoteConfig != null) {
                        applovinAdsRatio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
                    }

                    if(DimensionUtils.shouldShowAd(applovinAdsRatio)) {
                        DebugLog.warn(DebugLog.callerTag(), "Show Interstitial SHOWN APPLOVIN");
                    } else {
                        // Uses the field set by the load callback in initInterstitial; before any
                        // load finishes it is null and nothing is shown.
                        if (interstitialAd == null) {
                            return;
                        }

                        interstitialAd.show(activity);
                        DebugLog.warn(DebugLog.callerTag(), "Show Interstitial SHOWN ADMOB");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gate, ratio checks, then an optional weighted pick among rewarded, full-screen native and
     * interstitial, and finally the AdMob interstitial registered for this Context. If no map is
     * registered for the Context, nothing is shown and dismissListener is never called.
     */
    public void showInterstitial(Context context, double chance, DismissListener dismissListener, Activity activity) {
        if(DimensionUtils.shouldShowAd(chance)) {
            try {
                // Only an Activity context gets this first ratio check; a hit returns without
                // showing anything or calling the listener.
                if (context instanceof Activity) {
                    float unityAdsRatio = 0;

                    if(remoteConfig != null) {
                        unityAdsRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
                    }
                    DebugLog.warn(DebugLog.callerTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);
                    if(DimensionUtils.shouldShowAd(unityAdsRatio)) {
                        return;
                    }
                }

                float vungleAdsRatio = 0;

                if(remoteConfig != null) {
                    vungleAdsRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
                }

                // check for vungle intestitial
                DebugLog.warn(DebugLog.callerTag(), "Show Interstitial Vungle Ads :: " + vungleAdsRatio);

                // When this ratio hits, neither branch runs, so nothing is shown and the listener
                // is not called.
                if(!DimensionUtils.shouldShowAd(vungleAdsRatio)) {
                    double applovinAdsRatio = 0;

                    if (remoteConfig != null) {
                        applovinAdsRatio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
                    }

                    if (!DimensionUtils.shouldShowAd(applovinAdsRatio)) {
                        // Defaults to true, which skips the weighted pick; this also keeps
                        // sequenceArray from being read while it is still null, because it is only
                        // built when Remote Config exists.
                        boolean interstitialShowOnly = true;
                        if (remoteConfig != null) {
                            interstitialShowOnly = remoteConfig.getBoolean("android_interstitial_show_only");
                            DebugLog.warn(DebugLog.callerTag(), "Interstitial Only :: " + interstitialShowOnly + " :: " + remoteConfig.getBoolean("android_interstitial_show_only") + " :: " + remoteConfig.getBoolean("android_interstitial_show_only"));
                        }

                        if (!AppFlags.secondFlag && !interstitialShowOnly) {
                            double nativeAdRatio = 0;
                            double rewardedAdRatio = 0;
                            List<String> sequenceArray = null;

                            if (remoteConfig != null) {
                                nativeAdRatio = remoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
                                rewardedAdRatio = remoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");
                                String sequence = remoteConfig.getString("android_interstitial_seq");
                                // An empty config string falls back to rewarded, native,
                                // interstitial order.
                                if (sequence.length() == 0) {
                                    DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] sequence :: config is null");
                                    sequence = "r,n,i";
                                }

                                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] sequence :: " + sequence + " :: " + Arrays.asList(sequence.split("[\\s,]+")));
                                // Splits on commas and whitespace, so "r, n ,i" and "r,n,i" yield
                                // the same three tokens; only the first letter of each token is
                                // checked below.
                                sequenceArray = new ArrayList<String>(Arrays.asList(sequence.split("[\\s,]+")));
                            }

                            // The interstitial share is whatever the other two leave. With native
                            // 0.3 and rewarded 0.2 it is 0.5.
                            double interstitialRatio = 1.0 - nativeAdRatio - rewardedAdRatio;

                            DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] ratios interstitial : [" + interstitialRatio + "] native : [" + nativeAdRatio + "] rewarded : [" + rewardedAdRatio + "]");


                            double random = DimensionUtils.randomPercent();

                            // Walks the sequence, subtracting each slot's width from random until
                            // random falls inside a slot. With order r,n,i, rewarded 0.2, native
                            // 0.3 and random 35: 35 is not below 20, so random becomes 15; 15 is
                            // below 30, so the native ad is shown if one is queued. If none is
                            // queued, random becomes -15 and the interstitial slot ends the loop.
                            for (String s : sequenceArray) {
                                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] sequence " + s + " : " + random + " [" + s.startsWith("r") + "," + s.startsWith("n") + "," + s.startsWith("i") + "]");
                                if (s.startsWith("r")) {
                                    if (random < (rewardedAdRatio * 100)) {
                                        // show rewarded ad here
                                        DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] rewarded show " + random + " loaded : " + hasRewardedAd(context));
                                        // A draw that lands on a type with nothing loaded does not
                                        // end the pick; it goes on to the next slot.
                                        if (hasRewardedAd(context)) {
                                            showRewardedAd(context, activity);
                                            return;
                                        }
                                    }
                                    random -= (rewardedAdRatio * 100);
                                }
                                if (s.startsWith("n")) {
                                    if (random < (nativeAdRatio * 100)) {
                                        // show native ad here
                                        DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] none back native show " + random + " loaded : " + hasFullscreenNative(context));
                                        if (hasFullscreenNative(context)) {
                                            showFullscreenNativeAd(context);
                                            return;
                                        }
                                    }
                                    random -= (nativeAdRatio * 100);
                                }
                                if (s.startsWith("i")) {
                                    if (random < (interstitialRatio * 100)) {
                                        // Leaving early or finishing the loop leads to the same
                                        // place: the AdMob interstitial below.
                                        break;
                                    }
                                }
                            }

                            DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] interstitial show " + random);
                        }

                        DebugLog.warn(DebugLog.callerTag(), "Interstitial Ads Show..");

                        if (interstitialCallbacks != null && interstitialCallbacks.containsKey(context)) {
                            // This map is the same object the callbacks in initInterstitial
                            // captured, so the listener stored here is the one the dismissal
                            // callback runs.
                            HashMap adMap = (HashMap) interstitialCallbacks.get(context);
                            if (adMap == null) {
                                return;
                            }

                            try {
                                // The listener is told when the interstitial shown here is
                                // dismissed, or at once below when none is loaded.
                                adMap.put("listener", dismissListener);
                                interstitialCallbacks.put(context, adMap);
                            } catch (Exception e) {

                            }

                            try {
                                InterstitialAd admobAd = (InterstitialAd) adMap.get("admob");
                                if (admobAd != null) {
                                    DebugLog.warn(DebugLog.callerTag(), "Admob Interstitial Show..");
                                    // Returns at once; dismissListener runs later, from
                                    // onAdDismissedFullScreenContent in initInterstitial.
                                    admobAd.show(activity);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // No ad is loaded for this Context, so the listener is taken out of
                            // the map and called now, and a later dismissal cannot call it a
                            // second time.
                            if (dismissListener != null) {
                                adMap.remove("listener");
                                dismissListener.onDismiss();
                            }
                        }
                    } else {
                        DebugLog.warn(DebugLog.callerTag(), "Show Interstitial SHOWN APPLOVIN");
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the queue exists and is non-empty; context is not used.
     */
    private boolean hasFullscreenNative(Context context) {
        if(fullscreenNativeAds == null) {
            return false;
        } else if(fullscreenNativeAds.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as hasFullscreenNative, on rewardedAds.
     */
    private boolean hasRewardedAd(Context context) {

        if(rewardedAds == null) {
            return false;
        } else if(rewardedAds.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void addFullscreenNative(NativeAd nativeAd) {
        if(fullscreenNativeAds != null) {
            fullscreenNativeAds.add(nativeAd);
        }
    }

    /**
     * Takes the next queued full-screen native ad; that removes it from the queue before display.
     * Then it shows the ad in a full-screen dialog that neither Back nor an outside touch can
     * close, so the close button is the only way out.
     */
    private void showFullscreenNativeAd(final Context context) {
        NativeAd nativeAd = getInstance().pollFullscreenNative();

        if(nativeAd != null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            View dialogView = inflater.inflate(R.layout.dialog_fullscreen_native_ad, null);

            dialog.setContentView(dialogView);

            final ImageButton btnClose = dialogView.findViewById(R.id.btn_close);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ViewGroup viewGroup =dialog.findViewById(R.id.ads_container);

            // Inflated with the container as parent but not attached, so the container's layout
            // params apply and addView does the attaching.
            NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, viewGroup, false);

            if(adView != null) {
                getInstance().populateNativeAdView(nativeAd, adView);
                viewGroup.addView(adView);
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            dialog.show();
        }
    }

    /**
     * Shows the first rewarded ad and leaves it in the list; the dismissal callback set in
     * initRewardedAd removes it. The reward is only logged.
     */
    private void showRewardedAd(final Context context, Activity activity) {

        if(rewardedAds == null) {
            return;
        }

        if(rewardedAds.size() == 0) {
            return;
        }

        ((RewardedAd)rewardedAds.get(0)).show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] onRewardedoAd rewarded video completed");
            }
        });
    }

    /**
     * Starts a new batch only when no ad from the current batch has arrived (nativeIndex still 0)
     * and every requested ad failed. With adLoadCount 3, three failures and no success, the count
     * resets and a reload starts.
     */
    public void reloadAfterFailures(Context context) {
        if(nativeIndex == 0 && nativeFailCount == adLoadCount) {
            nativeFailCount = 0;
            loadNativeAds(context, null);
        }
    }

    /**
     * Returns the pool entry under key "ADMOB_ITEM", or null when the pool is empty. A negative
     * index picks a random slot, and an index past the end wraps around, so with 3 ads index 7
     * gives slot 1.
     */
    public HashMap getNativeAd(Context context, int index) {
        HashMap ad = new HashMap();

        if(nativeAds != null && !nativeAds.isEmpty()) {
            DebugLog.warn(DebugLog.callerTag(), "Exist Ads " + nativeAds.size() + ", " + index);
        } else {
            return null;
        }

        if(index < 0) {
            index = new Random(System.nanoTime()).nextInt(nativeAds.size());
        }

        if(nativeAds.size() <= index) {
            index = index % nativeAds.size();

            // Wrapping past the end counts as a full pass over the pool. Once the refresh time has
            // passed, the next reload is flagged for reloadIfNeeded and the deadline moves
            // forward, so the flag is set at most once per interval.
            if(remoteConfig != null) {
                long now = System.currentTimeMillis() / 1000;
                if(now > nextRefreshTime) {
                    int nativeRefreshRate = (int) remoteConfig.getValue("ad_native_refresh_rate").asDouble();
                    if(nativeRefreshRate == 0) {
                        // The interval is in seconds; 0 or a missing value means 24 hours.
                        nativeRefreshRate = 24 * 60 * 60;
                    }
                    nextRefreshTime = (System.currentTimeMillis() / 1000) + nativeRefreshRate;
                    DebugLog.warn(DebugLog.callerTag(), "NEED REFRESH ADS " + (System.currentTimeMillis() / 1000) + ", " + nextRefreshTime);
                    needsReload = true;
                }
            }
        }

        ad.put("ADMOB_ITEM", nativeAds.get(index));

        DebugLog.warn(DebugLog.callerTag() ,"NativeAds Admob GetNativeAdsInfo " + ad + " :: " + nativeAds.size() + " :: " + index);

        return ad;
    }

    /**
     * Creates the queue before loading, because addFullscreenNative drops ads while it is null.
     */
    public void prepareFullscreenNative(Context context) {
        if(fullscreenNativeAds == null) {
            fullscreenNativeAds = new ArrayList();
        }

        loadFullscreenNative(context);
    }

    /**
     * Does nothing while ads are still queued or a load is in progress, so each batch of three is
     * requested only once.
     */
    private void loadFullscreenNative(Context context) {
        if(fullscreenNativeAds != null && fullscreenNativeAds.size() > 0) {
            return;
        }

        if(fullscreenNativeLoader != null && fullscreenNativeLoader.isLoading()) {
            DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native Ad is loading....");
            return;
        }

        final NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build()).build();

        // Built once with the first Context and reused for later loads, including the reload in
        // pollFullscreenNative.
        if(fullscreenNativeLoader == null) {
            fullscreenNativeLoader = new AdLoader.Builder(context, "YOUR_NATIVE_AD_UNIT_ID")
                    .forNativeAd(nativeAd -> {
                        addFullscreenNative(nativeAd);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
    }

    /**
     * Removes and returns the oldest queued ad, or null when the queue is empty or missing (the
     * exception is caught). Taking the last one starts a new batch of three.
     */
    public NativeAd pollFullscreenNative() {

        try {
            if(fullscreenNativeAds.size() > 0) {
                NativeAd fullscreenNativeAd = (NativeAd) fullscreenNativeAds.get(0);
                if(fullscreenNativeAds.size() > 0) {
                    fullscreenNativeAds.remove(0);
                }

                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native Ad opened left " + fullscreenNativeAds.size());

                if(fullscreenNativeAds.size() == 0) {
                    fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
                    DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] Fullscreen Native Ad opened reload ");
                }

                return fullscreenNativeAd;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites the slot at nativeIndex if the pool already has one there, otherwise appends,
     * then advances the index. With a pool of 3 and nativeIndex 0, three new ads replace slots 0–2
     * and a fourth would become slot 3. logstr is not used.
     */
    public void addNativeAd(StringBuilder logstr, NativeAdLoadListener listener, NativeAd newNativeAd) {
        if(nativeAds == null) {
            return;
        }
        if(nativeAds.size() > nativeIndex) {
            nativeAds.remove(nativeIndex);
            nativeAds.add(nativeIndex, newNativeAd);
        } else {
            nativeAds.add(newNativeAd);
        }

        nativeIndex++;

        DebugLog.warn(DebugLog.callerTag() ,"NativeAds Admob Native Ad Unified " + newNativeAd + " : " + newNativeAd.getHeadline() + " :: " + nativeAds.size() + " : " +newNativeAd.getResponseInfo().getMediationAdapterClassName() + " IDX : " + nativeIndex);

        if(listener != null) {
            listener.onLoaded(true, newNativeAd, nativeAds);
        }
    }

    /**
     * Results reach interstitialLoadCallback, which must already be set by initInterstitial.
     */
    private void loadInterstitial(Context context) {
        InterstitialAd.load(context,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(), interstitialLoadCallback);
    }

    private void loadRewardedAd(Context context) {
        AdRequest rewardedAdRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, "YOUR_REWARDED_AD_UNIT_ID",
                rewardedAdRequest, rewardedLoadCallback);
    }

    /**
     * Registers a per-Context map shared by two callbacks: the load callback stores the ad under
     * "admob", and the dismissal callback clears it, runs any stored listener and loads the next
     * ad with the same Context. Calling it again replaces interstitialLoadCallback, so later loads
     * register under the newest Context.
     */
    public void initInterstitial(Context context) {
        if(interstitialCallbacks == null) {
            interstitialCallbacks = new HashMap();
        }

        HashMap adMap = new HashMap();

        final FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();

                // The shown ad is used up; its caller is told, and each dismissal loads the next
                // interstitial with the Context captured at init.
                if (adMap.remove("admob") == interstitialAd) {
                    interstitialAd = null;
                }
                DismissListener listener = (DismissListener) adMap.remove("listener");
                if (listener != null) {
                    listener.onDismiss();
                }
                loadInterstitial(context);
            }
        };

        interstitialLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                lastInterstitial = interstitialAd;
                AdsManager.this.interstitialAd = interstitialAd;
                lastInterstitial.setFullScreenContentCallback(callback);
                adMap.put("admob", lastInterstitial);
                // Re-putting the map on each load keeps the Context registered; showInterstitial
                // looks up this key.
                interstitialCallbacks.put(context, adMap);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };

        loadInterstitial(context);

        // Rewarded and full-screen native loading start only when Play services report SUCCESS.
        if(isPlayServicesAvailable(context)) {
            initRewardedAd(context);
            prepareFullscreenNative(context);
        }
    }



    /**
     * Creates the list if needed, sets the dismissal and load callbacks, and starts one load. Each
     * dismissal loads the next ad, so the list normally holds at most one ad after the first load.
     */
    public void initRewardedAd(Context context) {

        if(rewardedAds == null) {
            rewardedAds = new ArrayList();
        }

        final FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();

                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] onRewardedVideoAd closed");

                // Dismissal removes the shown ad, the first in the list, and starts the next
                // load. showRewardedAd does not remove anything itself.
                rewardedAds.remove(0);

                loadRewardedAd(context);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
            }
        };

        rewardedLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd loadedAd) {
                super.onAdLoaded(loadedAd);

                DebugLog.warn(DebugLog.callerTag(), "Interstitial Debug] onRewardedVideoAd loaded");

                rewardedAd = loadedAd;

                rewardedAd.setFullScreenContentCallback(callback);

                // The shown ad is always index 0, so ads are used in load order.
                rewardedAds.add(rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };

        loadRewardedAd(context);
    }

    /**
     * Requests a batch of native ads unless one is already loading; in that case the call returns
     * and the new listener is not stored. Each arriving ad goes through addNativeAd, and failures
     * only count up.
     */
    public void loadNativeAds(Context context, NativeAdLoadListener listener) {
        DebugLog.warn(DebugLog.callerTag() ,"Load Ads " + (nativeLoader == null ? "null" : nativeLoader.isLoading()));

        if(nativeLoader != null && nativeLoader.isLoading()) {
            DebugLog.warn(DebugLog.callerTag() ,"Admob Native Ad is loading....");
            return;
        }

        if(nativeAds == null) {
            nativeAds = new ArrayList();
        }

        StringBuilder logstr = new StringBuilder();
        nativeLoadListener = listener;

        final NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build()).build();

        if(nativeLoader == null)  {
            // The loader is built once and then reused. This lambda keeps the log builder of the
            // first call; each ad goes to the listener of the latest call.
            nativeLoader = new AdLoader.Builder(context, "YOUR_NATIVE_AD_UNIT_ID")
                    .forNativeAd(nativeAd -> {
                        // Reads the field at delivery time, so ads from a batch started earlier
                        // reach whichever listener the latest call stored.
                        addNativeAd(logstr, nativeLoadListener, nativeAd);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            // Failures are counted only while the pool exists, so
                            // reloadAfterFailures compares against failures of real loads.
                            if (nativeAds != null) {
                                nativeFailCount++;
                                DebugLog.warn(DebugLog.callerTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + loadAdError + " IDX : " + nativeIndex + " Failed : " + nativeFailCount);
                            }
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        adLoadCount = 3;

        if(remoteConfig != null) {
            // A config value of 0, or one that is missing, keeps the batch at 3; anything above 5
            // is capped below.
            adLoadCount = (int) remoteConfig.getValue("ad_native_multiple_ads").asDouble();

            if (adLoadCount == 0) {
                adLoadCount = 3;
            }

            // ads refresh rate 24 hour
            int nativeRefreshRate = (int) remoteConfig.getValue("ad_native_refresh_rate").asDouble();

            if(nativeRefreshRate == 0) {
                nativeRefreshRate = 24*60*60;
            }

            // Every load restarts the refresh interval, so getNativeAd only flags a reload once an
            // interval has passed since the last batch began.
            nextRefreshTime = (System.currentTimeMillis() / 1000) + nativeRefreshRate;

            DebugLog.warn(DebugLog.callerTag(), "REFRESH " + (System.currentTimeMillis() / 1000) + ", " + nextRefreshTime);
        }

        if(adLoadCount > 5) {
            adLoadCount = 5;
        }

        DebugLog.warn(DebugLog.callerTag() ,"ADMOB Advanced load count = " + adLoadCount);

        // The count is at least 1 when it comes from the default and at most 5.
        nativeLoader.loadAds(buildAdRequest(), adLoadCount);
    }

    /**
     * When ConsentManager reports non-personalized consent, adds the AdMob network extra npa=1,
     * which asks AdMob to serve non-personalized ads; otherwise the extras bundle stays empty.
     */
    public AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        boolean nonPersonalized = ConsentManager.getInstance().isNonPersonalized();
        if (nonPersonalized) {
            extras.putString("npa", "1");
        }

        DebugLog.warn(DebugLog.callerTag() ,"Ads Request " + nonPersonalized);

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Binds each asset view by id and fills it from the ad; views missing from the layout are
     * skipped. Null assets are hidden, and the headline is cleared first so a reused view does not
     * keep old text.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        if(adView == null) {
            return;
        }

        if(nativeAd == null) {
            return;
        }

        // The lifecycle callback only passes to the default, so video end has no extra effect
        // here.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        if (vc != null) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);

        if(mediaView != null) {
            adView.setMediaView(mediaView);
        }

        if(adView.getHeadlineView() != null) {
            ((TextView) adView.getHeadlineView()).setText("");
            if(nativeAd.getHeadline() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }
        }

        if(adView.getBodyView() != null) {
            if(nativeAd.getBody() != null) {
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        if(adView.getCallToActionView() != null) {
            ((Button)adView.getCallToActionView()).setText("Go");
            if(nativeAd.getCallToAction() != null) {
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        }

        if(adView.getIconView() != null) {
            if(nativeAd.getIcon() != null) {
                adView.getIconView().setVisibility(View.VISIBLE);

                try {
                    // A drawable is preferred over the URI; any error while setting the image
                    // hides the icon instead of breaking the whole view.
                    if(nativeAd.getIcon().getDrawable() != null) {
                        ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    } else if(nativeAd.getIcon().getUri() != null) {
                        ((ImageView)adView.getIconView()).setImageURI(nativeAd.getIcon().getUri());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    adView.getIconView().setVisibility(View.GONE);
                }
            } else {
                adView.getIconView().setVisibility(View.GONE);
            }
        }

        if(adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if(adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        if(adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Registering the ad comes after every asset view is set, so the SDK knows all the views
        // that belong to the ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * True only on ConnectionResult.SUCCESS; every other status, resolvable or not, returns false.
     */
    public boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int isAvailable = instance.isGooglePlayServicesAvailable(context);
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else {
            instance.isUserResolvableError(isAvailable);

            return false;
        }
    }
}
