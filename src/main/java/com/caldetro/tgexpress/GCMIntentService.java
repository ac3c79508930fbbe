/*
 * Handles push callbacks, which the base intent service runs off the UI thread. A new registration
 * id is forwarded to ServerUtilities.register, which blocks while it retries. A message's text
 * comes from the EXTRA_MESSAGE extra. Unregistration and errors are only logged.
 */
package com.caldetro.tgexpress;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push service's callbacks: a new registration id is reported to the app server, and
 * a message is handed to the screen through CommonUtilities.displayMessage.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // SENDER_ID is handed to the base class, which uses it for the registrations it manages.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(CommonUtilities.TAG, "Device registered");
        // This blocks for up to three attempts. Its boolean result is ignored, so a failed report
        // shows only in the log.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(CommonUtilities.TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // A missing extra yields null, which is passed to displayMessage unchanged.
        CommonUtilities.displayMessage(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(CommonUtilities.TAG, "Push registration error: " + errorId);
    }
}
