/*
 * Wraps three ad placements for screens: interstitial requests go to the shared
 * InterstitialAdManager, a banner loads into an activity's layout, and a large ad loads inside a
 * given container. The banner area is hidden when there is no network. The large ad's container is
 * made visible only once an ad has loaded.
 */
package app.consent;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import brarevo.minecraft.mods.spongebob.bikinibottom.ApiClient;
import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

public class AdDisplayHelper {

  /**
   * The manager is obtained with the application context, so the first call here creates the
   * app-wide instance. The activity is used only to show the ad.
   */
  public static void showInterstitialWithFallback(final InterstitialAdManager.OnAdSkippedListener listener, Activity activity) {
    InterstitialAdManager.getInstance(MyApplication.getContext()).showInterstitial(listener, activity);
  }

  public static void showBannerAd(final Activity activity) {
    final AdView adView = activity.findViewById(R.id.bannerView);
    final View adRoot = activity.findViewById(R.id.adView);
    // Checking connectivity first hides the whole banner area instead of leaving blank space for a
    // load that cannot succeed.
    if (!ApiClient.isNetworkAvailable(MyApplication.getContext())) {
      adRoot.setVisibility(View.GONE);
    } else {
      adView.loadAd(new AdRequest.Builder().build());
      adRoot.setVisibility(View.VISIBLE);
    }
  }

  public static void showLargeAd(final View adRoot) {
    final AdView adView = adRoot.findViewById(R.id.adViewLarge);
    // The listener is set before loadAd so the onAdLoaded callback cannot be missed; on failure
    // the container keeps whatever visibility it had.
    adView.setAdListener(
      new AdListener() {
        @Override
        public void onAdLoaded() {
          adRoot.setVisibility(View.VISIBLE);
        }
      }
    );
    adView.loadAd(new AdRequest.Builder().build());
  }
}
