/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). authorize signs in at
 * once; the session lasts until AsyncFacebookRunner.logout ends it. Only the members the project calls.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    volatile String accessToken;

    /**
     * The app id is ignored and null is accepted, whereas the SDK's constructor throws on a null
     * app id.
     */
    public Facebook(String appId) {
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }
}
