/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Requests really go over
 * HTTP to the Graph address; the reply body, or the exception, goes to the listener on the request's
 * own thread. Only the members the project calls.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    private static final String GRAPH_URL = "https://graph.facebook.com/";
    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void logout(Context context, final RequestListener listener) {
        new Thread() {
            @Override public void run() {
                // Ends the session only on this side: no request goes out, unlike the SDK's
                // logout, which asks the server to expire the session before clearing the token.
                fb.accessToken = null;
                listener.onComplete("true", null);
            }
        }.start();
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override public void run() {
                try {
                    listener.onComplete(send(graphPath, parameters, httpMethod), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    // GET: params in the query; POST: params as a multipart form, byte arrays as file parts
    private String send(String graphPath, Bundle params, String method) throws IOException {
        // A token already among the parameters is kept, whereas the SDK's request writes the
        // session's token over it; no format=json parameter is added either, unlike the SDK.
        if (fb.isSessionValid() && !params.containsKey("access_token"))
            params.putString("access_token", fb.getAccessToken());
        boolean post = "POST".equals(method);
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet())
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath + (post ? "" : query)).openConnection();
        conn.setRequestMethod(method);
        if (post) {
            String boundary = "standin" + System.nanoTime();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = conn.getOutputStream();
            for (String key : params.keySet()) {
                Object value = params.get(key);
                boolean file = value instanceof byte[];
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                        + (file ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                os.write(file ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                os.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            os.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        // an error reply's body is still the reply
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : null;
        if (in == null)
            in = conn.getInputStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
