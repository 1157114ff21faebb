package com.facebook.android;

// SKELETON: to be written (issue 5)
public class DialogError extends Throwable {
    public DialogError(String message) { super(message); }
}
