/*
 * Checks that the Home tab fetches the restaurant's notification and shows it in full, including
 * its line break.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.caldetro.tgexpress.base.AppMainTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the Home tab shows the restaurant's notification from WSTweet. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    @Test
    public void showsTheNotification() throws Exception {
        AppMainTabActivity activity = openTabs();
        final TextView tweet = (TextView) activity.findViewById(R.id.tweet);
        // The text arrives asynchronously, so the test waits until it is non-empty.
        settle(() -> tweet.getText().length() > 0);
        assertEquals(View.VISIBLE, tweet.getVisibility());
        assertEquals("Free delivery on orders over $40 this week!\nOrder in the app.", tweet.getText().toString());
    }
}
