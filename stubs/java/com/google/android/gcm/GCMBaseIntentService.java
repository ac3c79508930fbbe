/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), written for
 * this app from its callers: it turns the push service's intents into the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches REGISTRATION intents to onRegistered / onUnregistered / onError and RECEIVE intents
 * to onMessage, one at a time on the service's worker thread.
 */
public abstract class GCMBaseIntentService extends IntentService {

    /**
     * The sender ids are those the app registers with; the local stand-in needs none of them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE intent reaches onMessage in this stub; the GCM library routes
            // deleted-messages notices to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }
}
