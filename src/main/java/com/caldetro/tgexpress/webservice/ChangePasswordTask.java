/*
 * Web-service task that sends a password change for one restaurant and device and reports the
 * outcome to the settings screen. getJSON builds the request object from the constructor's values;
 * run reads Result and ChangePWDMessage from the parsed reply and passes both to
 * showMessageAfterSave. Any failure after a reply arrives, including cancellation, goes through
 * handleError, which shows a generic failure message on the same screen.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.SettingFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends WebServiceTask {

    private static final String WS_URL = "http://api.ordering.example:8080/WSChangePWD";
    private static final String[] WS_INPUT_NAME = { "ChangePWDRequest" };
    private SettingFragment settingFragment;
    private String oldPassword;
    private String newPassword;
    private String restaurantId;
    private String uniqueId;

    public ChangePasswordTask(final SettingFragment sf, String restroId, String uuId, String oldPw, String newPw) {
        super(WS_URL, WS_INPUT_NAME);
        settingFragment = sf;
        restaurantId = restroId;
        uniqueId = uuId;
        oldPassword = oldPw;
        newPassword = newPw;
    }

    @Override
    public String getJSON(int webServiceChoice) throws JSONException, UnsupportedEncodingException {
        JSONObject o = new JSONObject();
        o.put("i_restaurant_id", restaurantId);
        o.put("UniqueID", uniqueId);
        o.put("OldPassword", oldPassword);
        o.put("NewPassword", newPassword);
        return o.toString();
    }

    @Override
    public void handleError() {
        Log.e("TGExpress", "Error while performing WSTweet");
        settingFragment.showMessageAfterSave(false, "Error has occurred. Please try again");
    }

    @Override
    public void run() {
        JSONObject jsonObject = (JSONObject) perform();
        // A null reply ends the task without calling the fragment at all.
        if (jsonObject != null) {
            try {
                // Thread.interrupted also clears the flag; the thrown exception lands in the catch
                // below, so a cancelled task still calls handleError.
                if (Thread.interrupted()) {
                    // We were cancelled; stop.
                    throw new InterruptedException();
                }
                boolean result = jsonObject.getBoolean("Result");
                String message = jsonObject.getString("ChangePWDMessage");

                settingFragment.showMessageAfterSave(result, message);

            } catch (Exception e) {
                handleError();
                Log.d("TGExpress", "Exception", e);
            }
        }
    }
}
