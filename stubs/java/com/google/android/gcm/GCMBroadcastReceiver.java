/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), written for
 * this app: it forwards the push service's broadcasts to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for RECEIVE and REGISTRATION; hands each intent to
 * <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No wake lock is taken here, unlike the GCM library's receiver.
        GCMRegistrar.deliver(context, new Intent(intent));
    }
}
