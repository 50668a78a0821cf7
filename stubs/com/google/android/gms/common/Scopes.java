// Stand-in for Google Play services' Scopes: the Google sign-in service can't be reached here;
// only the scope name the app asks for.
package com.google.android.gms.common;

public final class Scopes {

    public static final String PROFILE = "profile";

    private Scopes() {
    }
}
