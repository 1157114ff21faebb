package com.facebook.android;

// SKELETON: to be written (issue 5)
public class FacebookError extends RuntimeException {
    public FacebookError(String message) { super(message); }
}
