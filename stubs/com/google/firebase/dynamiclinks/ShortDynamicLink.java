// Stand-in for Firebase Dynamic Links: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing), and the link service is retired.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    Uri getPreviewLink();

    @interface Suffix {
        int UNGUESSABLE = 1;
    }
}
