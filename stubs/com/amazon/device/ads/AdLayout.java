// Stand-in for Amazon Mobile Ads (com.amazon.device.ads): not served by any registry reachable here; no ad network here.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers the listener on the main thread, so a listener set right after this call still hears it. */
    public boolean loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded(this, new AdProperties());
        });
        return true;
    }
}
