// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

/**
 * Takes the salt and device identity the app passes; there is no stored licence response to
 * obfuscate, since the stand-in server never grants one.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
