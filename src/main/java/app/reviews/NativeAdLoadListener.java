package app.reviews;

import com.google.android.gms.ads.nativead.NativeAd;

import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;

public final class NativeAdLoadListener implements NativeAd.OnNativeAdLoadedListener {
    public final StringBuilder logstr;
    public final AdsManager owner;
    public final AdsManager.NativeAdLoadListener callback;

    public NativeAdLoadListener(AdsManager owner, StringBuilder logstr, AdsManager.NativeAdLoadListener callback) {
        this.owner = owner;
        this.logstr = logstr;
        this.callback = callback;
    }

    /**
     * Hands each loaded native ad to AdsManager.addNativeAd with the owner, builder and callback
     * given at construction.
     */
    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        owner.addNativeAd(logstr, callback, nativeAd);
    }
}
