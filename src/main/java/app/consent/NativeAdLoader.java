/*
 * Loads a batch of native ads with the Google Mobile Ads AdLoader, keeps them in a list and later
 * binds a chosen one into a layout. The caller constructs it, calls setListener and then loadAds.
 * Each ad the SDK delivers goes through addAd, which stores it and reports its index, and showAd
 * can then render any index reported so far. The ad list and counter are shared between the
 * delivery callback and showAd, and each loadAds call resets them.
 */
package app.consent;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

import brarevo.minecraft.mods.spongebob.bikinibottom.MyApplication;
import brarevo.minecraft.mods.spongebob.bikinibottom.R;

public class NativeAdLoader {

    private AdCountListener listener;

    private AdLoader adLoader;
    private ArrayList<NativeAd> ads;
    /**
     * Passed to AdLoader.loadAds as the number of ads to request.
     */
    int requestCount;
    int adCount = 0;
    AdListener adListener;
    /**
     * A null listener is replaced by one that adds nothing, so withAdListener always receives a
     * listener.
     */
    public NativeAdLoader(int requestCount, AdListener adListener){
        this.requestCount = requestCount;
        if(adListener == null){
            this.adListener = new AdListener() { @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            } };
        } else {
            this.adListener = adListener;
        }
    }

    /**
     * The listener gets the count before the increment: 0 for the first ad, 1 for the second.
     * setListener must be called before loadAds starts delivering ads.
     */
    private void addAd(NativeAd nativeAd){
        ads.add(nativeAd);
        listener.onAdAdded(adCount++);
    }

    /**
     * Expects the container to hold a NativeAdView with id ad_view. It registers that view's
     * children as the asset views, which populateAdView later reads back through the getters.
     */
    private NativeAdView findAdView(View adContainerView){
        NativeAdView adView = adContainerView.findViewById(R.id.ad_view);
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        return adView;
    }

    /**
     * Headline, body and call to action are always set. Icon, star rating and advertiser are
     * optional in the ad, and their views are hidden when the ad lacks them. setNativeAd runs
     * last, after the asset views are filled.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView adView){
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    public void setListener(AdCountListener listener){
        this.listener = listener;
    }

    /**
     * Does nothing when no ad has loaded. loadAds must have run first, and index must be below
     * the number of ads loaded.
     */
    public void showAd(View view, int index){
        if(ads.size() > 0){
            NativeAd nativeAd = ads.get(index);
            NativeAdView adView = findAdView(view);
            populateAdView(nativeAd, adView);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void loadAds(String unitId){
        // Each call starts a fresh list and count.
        ads = new ArrayList<>();
        adCount = 0;
        // Builds the loader with the application context rather than an activity, and sends each
        // delivered ad through addAd.
        adLoader = new AdLoader.Builder(MyApplication.getContext().getApplicationContext(), unitId)
                .forNativeAd(ad -> addAd(ad))
                .withAdListener(adListener).build();
        adLoader.loadAds(new AdRequest.Builder().build(), requestCount);
    }

    public interface AdCountListener {
        void onAdAdded(int count);
    }
}
