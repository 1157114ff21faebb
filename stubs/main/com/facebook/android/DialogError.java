/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): a sign-in dialog's error.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * Takes only a message, while the SDK's DialogError also takes an error code and the failing
     * URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
