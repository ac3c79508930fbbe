/*
 * Tracks the device location through the platform LocationManager and turns a delivery address
 * into a distance in miles from the restaurant coordinates kept in string resources. Screens use
 * the one instance from defaultUtility: startGettingLocation registers a listener once and keeps
 * the activity, canGetCurrentLocation and showSettingGPSAlert check and prompt for location
 * services, and setDistancebleWhenDelivery stores the address, key and receiver that the next run
 * reads. run blocks on an HTTP request, so it has to stay off the main thread, and it calls the
 * receiver on the thread that ran it.
 */
package com.caldetro.tgexpress.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.model.IGetDistanceble;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Keeps the device's last location, and geocodes a delivery address to report its straight-line
 * distance from the restaurant. run() does the lookup on an executor thread and reports to the
 * IGetDistanceble set by setDistancebleWhenDelivery.
 */
public class MapUtility implements Runnable {

    private static final String GEOCODE_URL = "http://maps.google.com/maps/api/geocode/json";
    /**
     * Meters in an international mile; for example 4023.36 m divides to 2.5 miles.
     */
    private static final double METERS_PER_MILE = 1609.344;
    /**
     * Used for both the connect and the read timeout, so a lookup can wait up to 15 s to connect
     * and up to 15 s on any single stalled read.
     */
    private static final int TIMEOUT_MS = 15000;

    private static MapUtility _defaultUtility;

    private Activity activity;
    private LocationManager locationManager;
    /**
     * Guards against registering a second listener; it is set only after a provider was found and
     * the listener added, so a call that found no provider can try again later.
     */
    private boolean isRequestingUpdates = false;
    /**
     * Written by the location listener and read by other calls; volatile makes each new Location
     * visible to whichever thread reads it next.
     */
    private volatile Location currentLocation;

    private IGetDistanceble distanceble;
    private String address;
    private String apiKey;
    /**
     * Cleared at the start of every run and set only on success, so a failed lookup leaves null
     * rather than the previous address's point.
     */
    private volatile Location deliveryLocation;

    public static MapUtility defaultUtility() {
        if (_defaultUtility == null) {
            _defaultUtility = new MapUtility();
        }
        return _defaultUtility;
    }

    /**
     * Keeps the activity and, the first time a location provider is enabled, asks it for updates
     * (at most every 2000 ms or 10 m). Later calls only replace the activity.
     */
    public void startGettingLocation(Activity activity) {
        this.activity = activity;
        if (isRequestingUpdates) {
            return;
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With an empty Criteria and enabledOnly true, any enabled provider can be chosen; null
        // means all are off, and the method returns before isRequestingUpdates is set.
        String bestProvider = locationManager.getBestProvider(new Criteria(), true);
        if (bestProvider == null) {
            return;
        }

        // Seeding from the last known fix lets canGetCurrentLocation answer true before the first
        // update arrives.
        Location lastKnown = locationManager.getLastKnownLocation(bestProvider);
        if (lastKnown != null) {
            currentLocation = lastKnown;
        }
        // Only onLocationChanged acts; the other callbacks are empty, so turning a provider off
        // later keeps the last location.
        locationManager.requestLocationUpdates(bestProvider, 2000, 10, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        });
        isRequestingUpdates = true;
    }

    /**
     * True when a location is known or a location provider is enabled.
     */
    public boolean canGetCurrentLocation() {
        if (currentLocation != null) {
            return true;
        }
        // Before startGettingLocation has run, locationManager is null and this returns false;
        // otherwise providers are checked again on every call, so enabling location in settings
        // makes this true without restarting.
        return locationManager != null && locationManager.getBestProvider(new Criteria(), true) != null;
    }

    /**
     * Asks, on the kept activity, to open the location settings.
     */
    public void showSettingGPSAlert() {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Services Disabled")
               .setMessage("Please enable location services to place your order.")
               .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Uses the activity field as it is at click time, which a later
                       // startGettingLocation or setDistancebleWhenDelivery may have replaced.
                       activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               })
               .setNegativeButton("Cancel", null)
               .show();
    }

    /**
     * Sets what the next run() looks up: the address ("address1 zip"), the geocoding key and who
     * gets the result.
     */
    public void setDistancebleWhenDelivery(IGetDistanceble distanceble, Activity activity,
            String address, String apiKey) {
        this.distanceble = distanceble;
        this.activity = activity;
        this.address = address;
        this.apiKey = apiKey;
    }

    /**
     * The point of the last address that was found, or null.
     */
    public Location getDeliveryLocation() {
        return deliveryLocation;
    }

    /**
     * Reports the distance in miles, or -1 with a message when the address is not found or the
     * lookup fails.
     */
    @Override
    public void run() {
        // Starts at the failure value, so every path that does not reach the distance line reports
        // -1; an empty errorMsg accompanies only a success.
        double miles = -1;
        String errorMsg = "";
        deliveryLocation = null;

        try {
            // A null address or key makes encode throw, which the catch below reports as "Address
            // lookup failed".
            String url = GEOCODE_URL + "?address=" + URLEncoder.encode(address, "UTF-8")
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
            JSONObject response = new JSONObject(httpGet(url));
            // optString gives "" when status is missing, so such a reply reports "Address not
            // found ()".
            String status = response.optString("status");

            if ("OK".equals(status)) {
                // Only the first result is used, even when the address matches several places.
                JSONObject point = response.getJSONArray("results").getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location");
                Location location = new Location("geocoder");
                location.setLatitude(point.getDouble("lat"));
                location.setLongitude(point.getDouble("lng"));

                // The restaurant point is read and parsed on every run; text that is not a number
                // throws and ends in the catch.
                double restaurantLatitude = Double.parseDouble(
                        activity.getResources().getString(R.string.restaurant_latitude));
                double restaurantLongitude = Double.parseDouble(
                        activity.getResources().getString(R.string.restaurant_longitude));
                float[] meters = new float[1];
                // distanceBetween writes the straight-line distance in meters into meters[0]; for
                // example 8046.72 m gives 5.0 miles.
                Location.distanceBetween(restaurantLatitude, restaurantLongitude,
                        location.getLatitude(), location.getLongitude(), meters);

                // Set after the distance is computed, so a failure before this leaves
                // deliveryLocation null.
                deliveryLocation = location;
                miles = meters[0] / METERS_PER_MILE;
            } else {
                errorMsg = "Address not found (" + status + ")";
            }
        } catch (Exception e) {
            Log.d("TGExpress", "Exception", e);
            errorMsg = "Address lookup failed";
        }

        Log.d("TGExpress", String.format("MapUtility - distance = %.2f miles %s", miles, errorMsg));
        // Reached on every path, so the receiver gets exactly one reply per run; this call is
        // outside the try, so setDistancebleWhenDelivery must have been called first.
        distanceble.setDistanceForDeliveryResponse(miles, errorMsg);
    }

    /**
     * Reads the whole body as UTF-8 text, adding a newline after each line; getInputStream throws
     * for HTTP error status codes, which run catches.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            // In finally, so the connection is released even when reading throws.
            connection.disconnect();
        }
    }
}
