/*
 * Sends login credentials for a restaurant to a web service for a MainActivity. getJSON packs the
 * restaurant id, user id, password and registration id into one request body. run calls perform
 * and reads Result and LoginMessage from the reply into a Login. Any exception inside run,
 * including an interrupt, calls handleError, which shows the activity's login error.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.model.Login;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends WebServiceTask {
    private static final String WS_URL = "http://ws.ordering.example:8080/WSLogin";
    private static final String[] WS_INPUT_NAME = { "LoginRequest" };

    private MainActivity activity;
    private String restaurantId;
    private String id;
    private String password;
    private Boolean isRegistered;
    private String registrationId;

    public LoginTask(MainActivity activity, String restaurantId, String id, String password, Boolean isRegistered, String registrationId) {
        super(WS_URL, WS_INPUT_NAME);

        this.activity = activity;
        this.restaurantId = restaurantId;
        this.id = id;
        this.password = password;
        this.isRegistered = isRegistered;
        this.registrationId = registrationId;
    }

    @Override
    public String getJSON(int index) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("i_restaurant_id", this.restaurantId);
        jsonObj.put("UniqueID", this.id);
        jsonObj.put("Password", this.password);
        jsonObj.put("RegistrationId", this.registrationId);

        return jsonObj.toString();
    }

    @Override
    public void handleError() {
        // This is called from the catch in run, so a missing Result or LoginMessage key, or a
        // non-numeric Result, also shows the login error.
        activity.showLoginError();
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = (JSONObject)perform();

            // A null reply skips parsing and reaches neither handleError nor the activity.
            if (jsonObject != null) {
                if (Thread.interrupted())
                    throw new InterruptedException();

                new Login(jsonObject.getInt("Result"),
                          id,
                          jsonObject.getString("LoginMessage"),
                          "");
            }
        }
        catch (Exception e) {
            handleError();
            Log.d("TGExpress", "Exception", e);
        }
    }
}
