// Stand-in for Google Play services' Api: the Google services can't be reached here; names an API
// (such as Plus.API) that GoogleApiClient.Builder.addApi takes with its options.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
