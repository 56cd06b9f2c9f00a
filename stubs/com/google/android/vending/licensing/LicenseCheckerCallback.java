// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess(). The stand-in only ever calls dontAllow.
 */
public interface LicenseCheckerCallback {
    void dontAllow(int reason);
}
