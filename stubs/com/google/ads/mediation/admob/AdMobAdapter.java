// Stand-in for the AdMob mediation adapter of Google Mobile Ads (no ad network here): the served 25.5.0 does not
// resolve and 19.0.1 lacks the nativead API. Callers name only the class, as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
