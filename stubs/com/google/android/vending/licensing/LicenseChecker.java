// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the stand-in licence server, which refuses every application, key and device. As with a
 * real check the answer arrives asynchronously, on a thread of its own, never on the caller's.
 */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }).start();
    }

    public void onDestroy() {
    }
}
