// Stand-in for Firebase Dynamic Links: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing), and the link service is retired.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
