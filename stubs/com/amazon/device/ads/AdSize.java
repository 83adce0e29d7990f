// Stand-in for Amazon Mobile Ads (com.amazon.device.ads): not served by any registry reachable here; no ad network here.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_300x250 = new AdSize(300, 250);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
