// Stand-in for Google+ Account (the type of Plus.AccountApi): the Google+ service can't be reached
// here; gives the account the GoogleApiClient stand-in connected with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient client);
}
