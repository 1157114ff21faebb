/*
 * Stand-in for Google Play licensing (not served by any registry). It stands for the licence
 * server, so it always refuses: checkAccess answers dontAllow. Only the members the project calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with a refusal: the app is not licensed. */
    public static final int NOT_LICENSED = 0x0231;

    /**
     * The key is ignored; the library decodes it and throws on an invalid key.
     */
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    /** The refusal comes later, on another thread, as a licence server's answer does. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }
}
