/*
 * Requests menu data newer than a given database timestamp and passes the returned arrays, with
 * the new DBVersion, to whichever caller built the task. Exactly one of activity or menuFragment
 * is set, depending on the constructor used, and run picks the target by testing activity for
 * null. A null reply triggers getNoData on that target. Any parse error or interrupt is caught and
 * logged through handleError.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.fragment.MenuFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDBUpdateTask extends WebServiceTask {
	private static final String WS_URL = "http://ws.orders.example:8080/WSDBUpdate";
	private static final String[] WS_INPUT_NAME = new String[] { "DBRequest" };
	/**
	 * This is set only by the MainActivity constructor. When it is null, menuFragment is the
	 * target.
	 */
	private MainActivity activity;
	private MenuFragment menuFragment;
	private String restaurantId;
	private String dbTimeStamp;

	public WSDBUpdateTask(MainActivity activity, String restaurantId, String dbTimeStamp) {
		super(WS_URL, WS_INPUT_NAME);
		this.activity = activity;
		this.restaurantId = restaurantId;
		this.dbTimeStamp = dbTimeStamp;
	}

	public WSDBUpdateTask(MenuFragment menuFragment, String restaurantId, String dbTimeStamp) {
		super(WS_URL, WS_INPUT_NAME);
		this.menuFragment = menuFragment;
		this.restaurantId = restaurantId;
		this.dbTimeStamp = dbTimeStamp;
	}

	@Override
	public String getJSON(int index) throws JSONException,
	UnsupportedEncodingException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("i_restaurant_id", this.restaurantId);
		// The caller's stored timestamp is sent as DBRequestVersion.
		jsonObj.put("DBRequestVersion", this.dbTimeStamp);
		Log.d("TGExpress", "WSDBUpdateTask - RestaurantID = " + this.restaurantId);
		return jsonObj.toString();
	}

	@Override
	public void handleError() {
		Log.e("TGExpress", "Error while performing WSDBUpdateTask");
	}

	@Override
	public void run() {
		try {
			JSONObject jsonObject = (JSONObject) this.perform();
			// perform returns null on a request failure or an empty reply. Either way, the target
			// is told there is no data.
			if (jsonObject == null) {
				if (this.activity != null) {
					activity.getNoData();
				} else {
					menuFragment.getNoData();
				}
			} else {
				if (Thread.interrupted())
					throw new InterruptedException();

				// A Result of 1 takes the update path. Any other value, or a missing key, goes
				// elsewhere; a missing key throws JSONException into the catch below.
				if (jsonObject.getInt("Result") == 1) {
					// These five arrays are mandatory. If any is absent, getJSONArray throws and
					// no callback is made.
					JSONArray menuArray = jsonObject.getJSONArray("MenuObjs");
					JSONArray menuItemArray = jsonObject.getJSONArray("MenuItemObjs");
					JSONArray optionGroupArray = jsonObject.getJSONArray("OptionGroupObjs");
					JSONArray optionArray = jsonObject.getJSONArray("OptionObjs");
					JSONArray itemPriceArray = jsonObject.getJSONArray("PriceObjs");
					JSONArray businessHourArray = null;
					// isNull is true both for an absent key and for an explicit JSON null, so
					// these three arrays reach the callback as null in either case.
					if (!jsonObject.isNull("BusinessHoursObjs")) {
						businessHourArray = jsonObject.getJSONArray("BusinessHoursObjs");
					}
					JSONArray chargeArray = null;
					if (!jsonObject.isNull("ChargesObjs")) {
						chargeArray = jsonObject.getJSONArray("ChargesObjs");
					}
					JSONArray settingArray = null;
					if (!jsonObject.isNull("SettingsObjs")) {
						settingArray = jsonObject.getJSONArray("SettingsObjs");
					}

					// The new version string is handed on with the arrays rather than stored here.
					String newTimeStamp = jsonObject.getString("DBVersion");
					if (this.activity != null) {
						activity.setWSDBUpdateResponse(menuArray, menuItemArray, optionGroupArray, optionArray,
								itemPriceArray, businessHourArray, chargeArray, settingArray, newTimeStamp);
					} else {
						menuFragment.setWSDBUpdateResponse(menuArray, menuItemArray, optionGroupArray, optionArray,
								itemPriceArray, businessHourArray, chargeArray, settingArray, newTimeStamp);
					}
				} else {
					// For other Result values, only a MenuFragment is notified; the activity path
					// gets no callback.
					if (this.menuFragment != null) {
						menuFragment.getNoData();
					}
				}
			}
		} catch (Exception e) {
			// An exception before any callback means the target receives neither data nor
			// getNoData.
			this.handleError();
			Log.d("TGExpress", "Exception", e);
		}
	}
}
