/*
 * Fetches the current notification for a restaurant from the tweet web service and hands it to the
 * HomeFragment as a Tweet. The request carries only the restaurant id. Failures are only logged,
 * so the fragment receives nothing when the call or parsing fails.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.HomeFragment;
import com.caldetro.tgexpress.model.Tweet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TweetTask extends WebServiceTask {
	private static final String WS_URL = "http://ws.orders.example:8080/WSTweet";
	/**
	 * There is one input name, so getJSON is called once, with index 0.
	 */
	private static final String[] WS_INPUT_NAME = new String[] { "TweetRequest" };
	private HomeFragment homeFragment;
	private String restaurantId;

	public TweetTask(HomeFragment homeFragment, String restaurantId) {
		super(WS_URL, WS_INPUT_NAME);
		this.homeFragment = homeFragment;
		this.restaurantId = restaurantId;
	}

	@Override
	public String getJSON(int index) throws JSONException,
			UnsupportedEncodingException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("i_restaurant_id", restaurantId);
		return jsonObj.toString();
	}

	@Override
	public void handleError() {
		// This never touches the UI, so a failed fetch leaves the fragment's current tweet in
		// place.
		Log.e("TGExpress", "Error while performing WSTweet");
	}

	@Override
	public void run() {
		// A null reply, whether from a failure or an empty response, skips the update entirely.
		JSONObject jsonObject = (JSONObject) this.perform();
		if (jsonObject != null) {
			try {
				if (Thread.interrupted())
					throw new InterruptedException();

				// All three keys are required; if any is missing, JSONException is thrown and
				// setTweet is never reached.
				Tweet tweet = new Tweet(jsonObject.getString("i_restaurant_id"),
						jsonObject.getString("s_notification"),
						jsonObject.getString("d_endDate"));
				// This is called on the task's own thread, not the UI thread.
				homeFragment.setTweet(tweet);
			} catch (Exception e) {
				this.handleError();
				Log.d("TGExpress", "Exception", e);
			}
		}
	}
}
