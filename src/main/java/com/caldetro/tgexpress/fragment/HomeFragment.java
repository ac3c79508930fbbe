/*
 * Home screen that shows a notification text fetched in the background and starts location
 * tracking. onStart creates a UI-thread handler and a single-thread executor, submits a TweetTask
 * and asks MapUtility to start getting the location. setTweet is the callback that posts the text
 * back to the UI thread. onStop shuts the executor down, and the next onStart builds a new one and
 * fetches again.
 */
package com.caldetro.tgexpress.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Tweet;
import com.caldetro.tgexpress.util.MapUtility;
import com.caldetro.tgexpress.webservice.TweetTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class HomeFragment extends BaseFragment {

	private TextView tweetText;
	private Handler guiThread;
    private ExecutorService wsExecutor;
    private Future<?> wsFutureForTweet;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		getActivity().setTitle("Home");
	
		tweetText = (TextView) getView().findViewById(R.id.tweet);
		tweetText.setSelected(true);
		
		// Created in onStart on the main thread, so runnables posted by setTweet run on the UI
		// thread.
		guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();
		
        getTweet();
        
		MapUtility.defaultUtility().startGettingLocation(getActivity());
	}
	
	private void logout() {
		Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
	}

	private void getTweet() {
		// Cancels a request that is still pending before a new one is submitted, so only one is
		// tracked.
		if (wsFutureForTweet != null) {
			wsFutureForTweet.cancel(true);
		}
		
        try {
        	TweetTask tweetTask = new TweetTask(this, "104");
        	wsFutureForTweet = wsExecutor.submit(tweetTask);
        } catch (RejectedExecutionException e) {
            Log.d("TGExpress", "RejectedExecutionException", e);
        }
	}
	
	/**
	 * Can be called from a worker thread, because all view work is posted to the handler. An empty
	 * message hides the text view, and any other message replaces its text and shows it.
	 */
	public void setTweet(final Tweet tweet) {
		guiThread.post(new Runnable() {
            public void run() {
            	// Turn escaped line breaks into real ones
            	String message = tweet.getNotification().replace("\\n", "\n");
            	if (message.length() > 0) {
            		tweetText.setText(message);
            		tweetText.setVisibility(View.VISIBLE);
            	} else {
            		tweetText.setVisibility(View.GONE);
            	}
            }
        });
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStart makes a new executor and fetches the notification again.
		wsExecutor.shutdown();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
