// Stand-in for the Facebook SDK's LoginManager: the Facebook SDK is not served here, and there is no
// sign-in service, so no one is ever logged in.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    // Nobody is logged in, so there is nothing to log out.
    public void logOut() {}
}
