/*
 * Shows a single line of notification text on a home screen. onStart finds the text view, creates
 * a main-thread Handler and starts location lookup through MapUtility. setTweet can then be called
 * from any thread: it posts the update to that Handler and shows the text, or hides the view when
 * the text is empty. setTweet therefore has to come after onStart, because the Handler and the
 * view are null until then.
 */
package com.caldetro.tgexpress.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Tweet;
import com.caldetro.tgexpress.util.MapUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoginRewardFragment extends BaseFragment {
    private ExecutorService wsExecutor;
    private Future<?> wsFutureForTweet;

    private Handler guiThread;

    private TextView tweetText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.login_reward, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle("Home");

        tweetText = (TextView)getView().findViewById(R.id.tweet);
        tweetText.setSelected(true);

        // new Handler() binds to the looper of the calling thread. onStart runs on the main
        // thread, so runnables posted by setTweet touch the TextView there.
        guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();

        MapUtility.defaultUtility().startGettingLocation(getActivity());
    }

    private void logout() {
        Intent myIntent = new Intent(getActivity(), MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    /**
     * Only the runnable touches the view, so callers on a worker thread need no other handoff.
     */
    public void setTweet(final Tweet tweet) {

        guiThread.post(new Runnable() {
            public void run() {

                // The notification may carry the two characters backslash and n. Replacing them
                // turns "Open\\nToday" into two lines. A message that is empty after this hides
                // the view instead of leaving a blank row.
                String tweetMessage = tweet.getNotification().replace("\\n", "\n");
                if (tweetMessage.length() > 0) {
                    tweetText.setText(tweetMessage);
                    tweetText.setVisibility(View.VISIBLE);
                } else {
                    tweetText.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
