/*
 * Stand-in for Google Play licensing (not served by any registry). It stands for the licence
 * server, so it always refuses: checkAccess answers dontAllow. Only the members the project calls.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {
    /**
     * Both arguments are ignored; no stored policy is read.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    /** No licence server answered, so no expansion file is known. */
    public String getExpansionURL(int index) {
        return null;
    }
}
