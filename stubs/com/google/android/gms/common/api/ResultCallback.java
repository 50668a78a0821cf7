// Stand-in for Google Play services' ResultCallback: the Google services can't be reached here;
// the interface a result listener implements.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
