/*
 * Posts a push registration id to the app server as a URL-encoded form, making up to three
 * attempts with waits of one second and then two seconds between them. register runs the retry
 * loop and records success through GCMRegistrar. post performs a single blocking HTTP request and
 * returns its status code.
 */
package com.caldetro.tgexpress;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the device's push registration id to the app server.
 */
public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MILLI_SECONDS = 1000;

    private ServerUtilities() {
    }

    /**
     * Posts regId to SERVER_URL + "register", retrying with a doubling wait. Blocks, so it must run
     * off the UI thread. On success the device is marked as registered on the server.
     */
    public static boolean register(Context context, String regId) {
        String serverUrl = CommonUtilities.SERVER_URL + "register";
        long backoff = BACKOFF_MILLI_SECONDS;
        // On each attempt, a 200 returns at once. Any other status, or an IOException, is logged
        // and falls through to the wait.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                int status = post(serverUrl, "regId=" + URLEncoder.encode(regId, "UTF-8"));
                if (status == HttpURLConnection.HTTP_OK) {
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                }
                Log.e(CommonUtilities.TAG, "Register on server failed with status " + status);
            } catch (IOException e) {
                Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i, e);
            }
            // There is no wait after the last attempt, so three failures cost 1 s plus 2 s of
            // sleep before false is returned.
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and gives up without
                // trying again.
                Thread.currentThread().interrupt();
                return false;
            }
            backoff *= 2;
        }
        return false;
    }

    /**
     * Each call opens a new connection. The 10 s connect and read timeouts bound a single attempt
     * to roughly 20 s of waiting.
     */
    private static int post(String endpoint, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            byte[] bytes = body.getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            // The body is turned into bytes first so that its exact length can be declared, and
            // the request streams without being buffered.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            return conn.getResponseCode();
        } finally {
            // This runs even when writing or reading throws, releasing the connection before the
            // exception reaches register.
            conn.disconnect();
        }
    }
}
