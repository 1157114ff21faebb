/*
 * Stand-in for Google Play licensing (not served by any registry). It stands for the licence
 * server, so it always refuses: checkAccess answers dontAllow. Only the members the project calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with a refusal: the app is not licensed. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
