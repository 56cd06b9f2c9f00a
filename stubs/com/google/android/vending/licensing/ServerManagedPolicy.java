// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy the app hands to LicenseChecker. The stand-in server's answer is always a refusal,
 * so there is nothing to cache or retry.
 */
public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
