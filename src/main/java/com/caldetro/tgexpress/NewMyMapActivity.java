/*
 * Opens the restaurant's location in whatever app handles geo: URIs and then closes, so it never
 * shows a screen of its own.
 */
package com.caldetro.tgexpress;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Hands the restaurant's position and name to the device's map app with a geo: intent, then
 * finishes.
 */
public class NewMyMapActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String position = getString(R.string.restaurant_latitude) + ","
                + getString(R.string.restaurant_longitude);
        // The name is URI-encoded so that spaces and punctuation survive inside the q label. For
        // example, latitude 40.1 and longitude -74.2 give geo:40.1,-74.2?q=40.1,-74.2(encoded
        // name).
        Uri uri = Uri.parse("geo:" + position + "?q=" + position + "("
                + Uri.encode(getString(R.string.restaurant_name)) + ")");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No map application found", Toast.LENGTH_LONG).show();
        }
        // This runs after both branches, so the activity ends whether or not a map app was found.
        finish();
    }
}
