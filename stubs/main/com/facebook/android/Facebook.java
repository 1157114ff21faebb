package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

// SKELETON: to be written (issue 5)
public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }
    public Facebook(String appId) {}
    public boolean isSessionValid() { return false; }
    public String getAccessToken() { return null; }
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {}
}
