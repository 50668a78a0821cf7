// Stand-in for the Facebook SDK's AccessToken: the Facebook service can't be reached here. A token
// made locally for the Facebook account ("com.facebook.auth.login") held by Android's
// AccountManager; it carries that account's name. The current token lives in memory only.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String accountName;

    public AccessToken(String token, String accountName) {
        this.token = token;
        this.accountName = accountName;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    /** The name (email) of the device account the token was made for. */
    public String getUserId() {
        return accountName;
    }

    public boolean isExpired() {
        return false;
    }
}
