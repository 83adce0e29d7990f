// Stand-in for the Facebook SDK's AccessToken: the Facebook SDK is not served here, and there is no
// sign-in service, so no token is ever current.
package com.facebook;

public class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    // With no current token there is nothing to refresh.
    public static void refreshCurrentAccessTokenAsync() {}
}
