// Stand-in for Amazon Mobile Ads (com.amazon.device.ads): not served by any registry reachable here; no ad network here.
package com.amazon.device.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
