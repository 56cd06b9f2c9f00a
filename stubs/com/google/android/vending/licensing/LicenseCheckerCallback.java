// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess(). The stand-in only ever calls dontAllow.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
