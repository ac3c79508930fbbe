/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), written for this
 * app from its callers. There is no push service here: register() makes a local registration id
 * and delivers it to the app's GCMIntentService the way the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Keeps the registration id and the "registered on server" flag in the app's own preferences.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the platform is too old for push messages.
     */
    public static void checkDevice(Context context) {
        // This stub checks only the API level; the GCM library also throws when the Google
        // Services Framework package is missing.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8");
        }
    }

    /**
     * Throws IllegalStateException when the manifest does not declare the app's C2D_MESSAGE
     * permission.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo declared : info.permissions) {
                    // Only the permission is checked; the GCM library also requires receivers for
                    // both actions guarded by the c2dm SEND permission.
                    if (permission.equals(declared.name)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName, e);
        }
        throw new IllegalStateException("Application does not define permission " + permission);
    }

    /**
     * Returns the stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Issues a new local registration id, stores it and hands it to the app's GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        String regId = "local-" + UUID.randomUUID().toString();
        // The id is stored at once; in the GCM library it is stored only when the push service's
        // answer reaches the intent service.
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId)
                .putBoolean(PROPERTY_ON_SERVER, false).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    /**
     * Forgets the registration id and tells the app's GCMIntentService that it was removed.
     */
    public static void unregister(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID)
                .putBoolean(PROPERTY_ON_SERVER, false).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        deliver(context, intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /**
     * Starts the app's <package>.GCMIntentService with the intent.
     */
    static void deliver(Context context, Intent intent) {
        String packageName = context.getPackageName();
        intent.setClassName(packageName, packageName + ".GCMIntentService");
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
