/*
 * Registers a device login by sending the restaurant id, unique id, password and register code to
 * the registration web service, then building a Register from the reply's Result flag and
 * RegisterMessage. The inherited perform calls getJSON, encrypts the result and posts it. run then
 * reads the reply fields, and any failure is reported through handleError, which shows the
 * activity's login error.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.model.Register;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends WebServiceTask {
	private static final String WS_URL = "http://ws.orders.example:8080/WSRegister";
	/**
	 * There is a single input name, so perform calls getJSON exactly once, with index 0.
	 */
	private static final String[] WS_INPUT_NAME = new String[] { "RegisterRequest" };
	private MainActivity activity;
	private String restaurantId;
	private String id;
	private String password;
	private String registerCode;

	public RegisterTask(MainActivity activity,
			String restaurantId,
			String id,
			String password,
			String registerCode) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
		this.id = id;
		this.password = password;
		this.registerCode = registerCode;
	}

	/**
	 * The index is ignored because every call builds the same four-field object.
	 */
	@Override
	public String getJSON(int index) throws JSONException,
			UnsupportedEncodingException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("i_restaurant_id", restaurantId);
		jsonObj.put("UniqueID", id);
		jsonObj.put("Password", password);
		jsonObj.put("RegisterCode", registerCode);
		return jsonObj.toString();
	}

	@Override
	public void handleError() {
		// This is also called from perform when the request itself throws, so a network failure
		// shows the same login error as a bad reply.
		this.activity.showLoginError();
	}

	@Override
	public void run() {
		// A null result means the request failed, which perform has already reported, or the
		// decrypted reply was empty, which ends the task silently.
		JSONObject jsonObject = (JSONObject) this.perform();

		if (jsonObject != null) {
			try {
				// An interrupt that arrives during the request is caught here and routed to
				// handleError instead of using the reply.
				if (Thread.interrupted())
					throw new InterruptedException();

				// A missing Result or RegisterMessage key throws JSONException and sends control
				// to handleError.
				new Register(jsonObject.getBoolean("Result"), this.id,
						jsonObject.getString("RegisterMessage"));
			} catch (Exception e) {
				this.handleError();
				Log.d("TGExpress", "Exception", e);
			}
		}
	}
}
