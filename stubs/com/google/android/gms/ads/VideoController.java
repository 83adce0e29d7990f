// Stand-in for Google Mobile Ads (no ad network here): the served 25.5.0 does not resolve and 19.0.1 lacks the nativead API.
package com.google.android.gms.ads;

public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    // The stand-in ads carry no video, so the callbacks are kept but never called.
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {}
    }
}
