/*
 * Displays the privacy layout and does nothing else, so all of the notice's content lives in that
 * resource.
 */
package com.caldetro.tgexpress;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the privacy notice, opened from the start screen.
 */
public class PrivacyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
    }
}
