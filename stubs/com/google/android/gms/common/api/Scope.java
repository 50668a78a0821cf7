// Stand-in for Google Play services' Scope: the Google sign-in service can't be reached here;
// holds the scope text only.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
