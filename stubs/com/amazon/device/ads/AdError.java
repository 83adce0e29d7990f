// Stand-in for Amazon Mobile Ads (com.amazon.device.ads): not served by any registry reachable here; no ad network here.
package com.amazon.device.ads;

public class AdError {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
