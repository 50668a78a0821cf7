// Stand-in for Google+ Plus: the Google+ service can't be reached here. API and PlusOptions are
// what GoogleApiClient.Builder.addApi takes; AccountApi gives the account name (email) of the
// connected GoogleApiClient stand-in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final Api<PlusOptions> API = new Api<>("Plus.API");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return client.getAccountName();
        }
    };

    private Plus() {
    }

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
