// Stand-in for Google sign-in's GoogleAuthUtil: the Google token service can't be reached here.
// The token is made locally from a Google account ("com.google") held by Android's
// AccountManager; with no such account GoogleAuthException is thrown.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName != null) {
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (accountName.equals(account.name)) {
                    return "token-" + account.name;
                }
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }
}
