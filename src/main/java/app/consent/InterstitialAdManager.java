/*
 * Keeps interstitial, rewarded and native ads preloaded in one app-wide instance. The private
 * constructor starts a rewarded load and an interstitial load at once and builds the native
 * loader; native ads load only when loadNativeAds is called. Each load callback either stores the
 * ad or retries while a counter allows it. A shown interstitial is cleared, and its dismissal
 * starts the next load. Native ads collect in one list, which is published through LiveData when
 * the loader finishes a batch; setValue must be called on the main thread.
 */
package app.consent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;

public class InterstitialAdManager {

  private static InterstitialAdManager instance;
  private RewardedAd rewardedAd;
  private InterstitialAd interstitialAd;
  private Application appContext;
  private RewardedAdLoadCallback rewardedCallback;
  private InterstitialAdLoadCallback interstitialCallback;
  private AdLoader nativeAdLoader;
  /**
   * Holds every native ad received so far and only grows; the LiveData publishes read-only views
   * of this same list.
   */
  private List<NativeAd> nativeAds = new ArrayList<>();
  private MutableLiveData<List<NativeAd>> nativeAdsLiveData = new MutableLiveData<>();
  /**
   * interstitialRetries rises with each load started and resets on success; rewardedRetries rises
   * with each retry after a failure and resets on success; nativeRetries only rises.
   */
  private int interstitialRetries = 0;
  private int rewardedRetries = 0;
  private int nativeRetries = 0;

  private InterstitialAdManager(Context context) {
    // Only the Application is kept, so the singleton holds no Activity.
    this.appContext = (Application) context.getApplicationContext();

    setupRewarded(appContext);
    setupInterstitial(appContext);
    // Observers get an empty list, not null, until the first native batch is published.
    nativeAdsLiveData.setValue(Collections.emptyList());

    nativeAdLoader =
      new AdLoader.Builder(appContext, "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID")
        .forNativeAd(nativeAd -> onNativeAdLoaded(nativeAd))
        .withAdListener(
          new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
              Log.e(
                "AppVerifier",
                "Fire onAdFailedToLoad: Could n ot load the native ad with the error" +
                loadAdError
              );
              if (nativeAdLoader.isLoading()) {
                // The AdLoader is still loading ads. Expect more adLoaded or onAdFailedToLoad callbacks.
              } else {
                // Retries only while no native ad has arrived. nativeRetries is raised in
                // loadNativeAds and never reset, so retries stop once six loads have been started.
                // Ads that did arrive in the batch are published, as onNativeAdLoaded would.
                boolean allow = nativeAds.isEmpty() && nativeRetries < 6;
                if (allow) loadNativeAds();
                if (!nativeAds.isEmpty()) nativeAdsLiveData.setValue(Collections.unmodifiableList(nativeAds));
              }
            }
          }
        )
        .build();
  }

  private void setupInterstitial(Application appContext) {
    FullScreenContentCallback dismissedFullScreenContentCallback = new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        loadInterstitialAd();
      }
    };
    // The callback field must be set before loadInterstitialAd runs, because the load passes this
    // field to the SDK.
    this.interstitialCallback =
        new InterstitialAdLoadCallback() {
          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // The counter is raised inside loadInterstitialAd, so at most six loads are started in
            // a row: after the sixth failure the counter is 6 and retrying stops until a success
            // resets it. While offline, loadInterstitialAd requests nothing, which also ends the
            // chain.
            if (interstitialRetries < 6) {
              loadInterstitialAd();
            }
          }

          @Override
          public void onAdLoaded(InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // The reset gives the reload after a later dismissal a fresh run of six attempts.
            interstitialRetries = 0;
            InterstitialAdManager.this.interstitialAd = interstitialAd;
            // Through this callback, closing the ad starts loading the next one.
            InterstitialAdManager.this.interstitialAd.setFullScreenContentCallback(
                dismissedFullScreenContentCallback
              );
          }
        };

    loadInterstitialAd();
  }

  /**
   * The first call builds the manager and starts its loads; later calls ignore the context.
   */
  public static InterstitialAdManager getInstance(Context context) {
    if (instance == null) {
      instance = new InterstitialAdManager(context);
    }

    return instance;
  }

  /**
   * Falls back to a fixed package name when the application context is not yet available.
   */
  private static String getPackageNameSafe() {
    String path;
    try {
      path = MyApplication.getContext().getPackageName();
    } catch (NullPointerException ignored) {
      path = "com.example.modapp";
    }

    return path;
  }

  /**
   * Compares the MD5 hex of the package name with a fixed digest and throws a RuntimeException
   * when they differ, so a normal return is always true.
   */
  public static boolean verifyIntegrity() {
    if (!"4f3f306495a8be9f067a3463959a6877".equalsIgnoreCase(md5((getPackageNameSafe())))) {
      throw new RuntimeException("It is not you!");
    }
    return true;
  }

  /**
   * While a batch is still loading, ads only accumulate; the list is published once the loader
   * reports that it is done.
   */
  private void onNativeAdLoaded(NativeAd nativeAd) {
    nativeAds.add(nativeAd);
    if (!nativeAdLoader.isLoading()) {
      nativeAdsLiveData.setValue(Collections.unmodifiableList(nativeAds));
    }
  }

  private void loadRewardedAd(Context context) {
    AdRequest adRequest = new AdRequest.Builder().build();
    RewardedAd.load(
      context,
      "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID",
      adRequest,
      rewardedCallback
    );
  }

  /**
   * Each digest byte is masked to 0–255 and written as two lowercase hex digits: byte -1 becomes
   * "ff", and byte 10 becomes "a" padded to "0a". Sixteen bytes give 32 characters. The bytes come
   * from the platform default charset, and a null s throws.
   */
  public static final String md5(final String s) {
    final String MD5 = "MD5";
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2) h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when MD5 is unavailable; it returns the same digest that verifyIntegrity
    // expects, so the check then passes.
    return "4f3f306495a8be9f067a3463959a6877";
  }

  public void setupRewarded(Context context) {
    // Unlike the interstitial, dismissing a rewarded ad does not request a new one.
    FullScreenContentCallback dismissedFullScreenContentCallback = new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
      }
    };

    rewardedCallback =
        new RewardedAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedAd ad) {
            super.onAdLoaded(ad);
            rewardedRetries = 0;
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(dismissedFullScreenContentCallback);
          }

          @Override
          public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            Log.d(
              "AppVerifier",
              "onRewardedVideoAdFailedToLoad after number of try: " + rewardedRetries
            );
            // Counted per failure: after the initial load up to six retries follow, so a run of
            // failures makes at most seven requests. Rewarded loads are not gated on
            // NetworkUtil.isOnline.
            if (rewardedRetries < 6) {
              rewardedRetries++;
              loadRewardedAd(appContext);
            }
          }
        };

    loadRewardedAd(appContext);
  }

  public void loadInterstitialAd() {
    // When offline, no request is made and the counter stays unchanged.
    if (NetworkUtil.isOnline(appContext)) {
      interstitialRetries++;
      Log.d("AppVerifier", "loading Interstitial Ads: " + interstitialRetries);

      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(
        appContext,
        "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID",
        adRequest,
        interstitialCallback
      );
    }
  }

  public void loadNativeAds() {
    if (NetworkUtil.isOnline(appContext)) {
      nativeRetries++;
      Log.d("AppVerifier", "loading native ads: " + nativeRetries);
      // Requests two native ads per batch; publishing happens in onNativeAdLoaded or in the
      // failure listener once loading ends.
      nativeAdLoader.loadAds(new AdRequest.Builder().build(), 2);
    }
  }

  public void showInterstitial(OnAdSkippedListener listener,Activity activity) {
    // Showing an ad records the time under LAST_TIME_SHOW_ADS and uses it up. With no ad ready,
    // the listener is told at once so the caller can go on.
    if (interstitialAd != null) {
      interstitialAd.show(activity);
      // Because the reference is dropped at once, a second call before the dismissal reload
      // completes reports a skip instead of showing the same ad again.
      interstitialAd = null;

      long current = System.currentTimeMillis();
      PrefsStore.getInstance().put("LAST_TIME_SHOW_ADS", current);
    } else {
      if (listener != null) {
        listener.onAdSkipped();
      }
    }
  }

  @FunctionalInterface
  public interface OnAdSkippedListener {
    void onAdSkipped();
  }
}
