package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

// SKELETON: to be written (issue 5)
public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }
    public AsyncFacebookRunner(Facebook fb) {}
    public void logout(Context context, RequestListener listener) {}
    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {}
}
