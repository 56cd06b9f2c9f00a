// Stand-in for the licence server's client library: this server always refuses the licence.
package com.google.android.vending.licensing;

/**
 * The answers a licence check can give. Only the refusal is ever given by this stand-in.
 */
public interface Policy {
    int NOT_LICENSED = 0x0231;
}
