package app.reviews;

import com.google.android.gms.ads.nativead.NativeAd;

import brarevo.minecraft.mods.spongebob.bikinibottom.AdsManager;

public final class NativeAdLoadListener implements NativeAd.OnNativeAdLoadedListener {
    public final StringBuilder listener;
    public final AdsManager owner;
    public final AdsManager.NativeAdLoadListener callback;

    public NativeAdLoadListener(AdsManager owner, StringBuilder listener, AdsManager.NativeAdLoadListener callback) {
        this.owner = owner;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Hands each loaded native ad to AdsManager.addNativeAd with the owner, builder and callback
     * given at construction.
     */
    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        owner.addNativeAd(listener, callback, nativeAd);
    }
}
