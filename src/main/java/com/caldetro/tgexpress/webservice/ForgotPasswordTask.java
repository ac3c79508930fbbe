/*
 * Sends a forgot-password request made of the restaurant id and unique id, and reports failure
 * through the main activity's login error display. In run, a thread interrupted after a reply
 * arrives is turned into handleError through the catch, so showLoginError also reports
 * cancellation. A null reply makes no call to the activity.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.MainActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordTask extends WebServiceTask {

    private static final String WS_URL = "http://api.ordering.example:8080/WSForgotPassword";
    private static final String[] WS_INPUT_NAME = { "PWDRequest" };
    private MainActivity activity;
    private String restaurantId;
    private String id;

    public ForgotPasswordTask(MainActivity act, String restro_id, String uid) {
        super(WS_URL, WS_INPUT_NAME);
        activity = act;
        restaurantId = restro_id;
        id = uid;
    }

    @Override
    public String getJSON(int webServiceChoice) throws JSONException, UnsupportedEncodingException {
        JSONObject o = new JSONObject();
        o.put("i_restaurant_id", restaurantId);
        o.put("UniqueID", id);
        return o.toString();
    }

    @Override
    public void handleError() {
        activity.showLoginError();
    }

    @Override
    public void run() {
        JSONObject jsonObject = (JSONObject) perform();
        if (jsonObject != null) {
            try {
                if (Thread.interrupted()) {
                    // We were cancelled; stop.
                    throw new InterruptedException();
                }

            } catch (Exception e) {
                handleError();
                Log.d("TGExpress", "ForgotPasswordTask - Exception", e);
            }
        }
    }
}
