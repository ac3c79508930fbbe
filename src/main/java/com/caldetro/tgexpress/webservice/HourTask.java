/*
 * Fetches opening hours for a restaurant and delivers them to either an AppMainTabActivity or a
 * MenuFragment, whichever constructor was used. getJSON sends only the restaurant id. run calls
 * perform, maps each entry of HoursObjs to an Hour and hands the array to the receiver, or calls
 * getNoData when perform returns null. The whole of run sits inside one try, so failures in
 * perform, in parsing or in the callbacks all end in handleError.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.fragment.MenuFragment;
import com.caldetro.tgexpress.model.Hour;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourTask extends WebServiceTask {
    private static final String WS_URL = "http://ws.ordering.example:8080/WSHours";
    private static final String[] WS_INPUT_NAME = { "HoursRequest" };

    /**
     * Exactly one of activity and menuFragment is set, depending on the constructor. run picks the
     * receiver by testing activity for null.
     */
    private AppMainTabActivity activity;
    private MenuFragment menuFragment;
    private String restaurantId;

    public HourTask(AppMainTabActivity activity, String restaurantId) {
        super(WS_URL, WS_INPUT_NAME);

        this.activity = activity;
        this.restaurantId = restaurantId;
    }

    public HourTask(MenuFragment menuFragment, String restaurantId) {
        super(WS_URL, WS_INPUT_NAME);

        this.menuFragment = menuFragment;
        this.restaurantId = restaurantId;
    }

    @Override
    public String getJSON(int index) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("i_restaurant_id", this.restaurantId);

        return jsonObj.toString();
    }

    @Override
    public void handleError() {
        Log.e("TGExpress", "Error while performing WSCoupon");
    }

    @Override
    public void run()
    {
        try {
            JSONObject jsonObject = (JSONObject)perform();

            if (jsonObject == null) {
                if (activity != null) {
                    activity.getNoData();
                }
                else {
                    menuFragment.getNoData();
                }
            }
            else {
                ArrayList<Hour> hours = new ArrayList<Hour>();

                // The interrupt is checked once, before parsing starts. The InterruptedException
                // goes to the catch below, so a cancelled task delivers no hours.
                if (Thread.interrupted())
                    throw new InterruptedException();

                JSONArray dataArray = jsonObject.getJSONArray("HoursObjs");

                for(int i=0; i < dataArray.length(); i++)
                {
                    JSONObject jsonHour = dataArray.getJSONObject(i);

                    // i_restaurant_id and service are read with getInt, so the reply must hold
                    // numbers or numeric strings there. Anything else throws and discards all
                    // hours parsed so far.
                    Hour hour = new Hour(jsonHour.getInt("i_restaurant_id"),
                            jsonHour.getString("date"),
                            jsonHour.getString("period"),
                            jsonHour.getString("open"),
                            jsonHour.getString("close"),
                            jsonHour.getInt("service"));

                    hours.add(hour);
                }

                // This uses the same receiver choice as the null case above, so a task built with
                // an activity never reports to a MenuFragment.
                if (activity != null) {
                    activity.setHourResponse(hours.toArray(new Hour[hours.size()]));
                }
                else {
                    menuFragment.setHourResponse(hours.toArray(new Hour[hours.size()]));
                }
            }
        }
        catch (Exception e) {
            handleError();
            Log.d("TGExpress", "Exception", e);
        }
    }
}
