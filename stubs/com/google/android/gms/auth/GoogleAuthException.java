// Stand-in for Google sign-in's GoogleAuthException: the Google sign-in service can't be reached
// here; GoogleAuthUtil throws it when the device holds no matching Google account.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
