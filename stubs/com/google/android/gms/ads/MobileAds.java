// Stand-in for Google Mobile Ads (no ad network here): the served 25.5.0 does not resolve and 19.0.1 lacks the nativead API.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    // There is no ad network to connect to, so there is nothing to set up.
    public static void initialize(Context context) {}
}
