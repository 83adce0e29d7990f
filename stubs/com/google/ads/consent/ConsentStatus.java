// Stand-in for the Google consent SDK (com.google.ads.consent): not served by any registry reachable here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
