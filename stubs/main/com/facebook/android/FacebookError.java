/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): an error the service reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
