// Stand-in for Google+ People: the Google+ service can't be reached here; only the result type a
// ResultCallback names.
package com.google.android.gms.plus;

public interface People {

    interface LoadPeopleResult {
    }
}
