// Stand-in for Google Mobile Ads (no ad network here): the served 25.5.0 does not resolve and 19.0.1 lacks the nativead API.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}
}
