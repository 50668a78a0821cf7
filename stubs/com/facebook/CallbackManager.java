// Stand-in for the Facebook SDK's CallbackManager: the Facebook service can't be reached here.
// The LoginButton stand-in reports straight to its callback, so no activity result is ever
// waited for; onActivityResult handles nothing.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
