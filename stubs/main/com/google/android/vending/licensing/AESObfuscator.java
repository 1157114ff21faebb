/*
 * Stand-in for Google Play licensing (not served by any registry). It stands for the licence
 * server, so it always refuses: checkAccess answers dontAllow. Only the members the project calls.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * All arguments are ignored: no cipher is built from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
