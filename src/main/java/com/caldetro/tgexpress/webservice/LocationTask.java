/*
 * Requests coupons for a restaurant and user and hands the parsed list to a CouponFragment.
 * getJSON builds the request from the ids given to the constructor. run fetches through the
 * inherited directPerform rather than perform and reads the Coupons array. For each entry it
 * parses the start and end dates with Joda-Time and builds a Coupon from nineteen fields. When
 * directPerform returns null nothing is delivered and nothing is logged; parse failures and
 * interrupts go through handleError.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.CouponFragment;
import com.caldetro.tgexpress.model.Coupon;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationTask extends WebServiceTask {
    private static final String WS_URL = "http://maps.google.com/maps/api/geocode/";
    private static final String[] WS_INPUT_NAME = { "CouponRequest" };

    private CouponFragment fragment;
    private String restaurantId;
    private String uniqueId;

    public LocationTask(CouponFragment fragment, String restaurantId, String uniqueId) {
        super(WS_URL, WS_INPUT_NAME);

        this.fragment = fragment;
        this.restaurantId = restaurantId;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getJSON(int index) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("i_restaurant_id", this.restaurantId);
        jsonObj.put("c_unique_id", this.uniqueId);

        return jsonObj.toString();
    }

    @Override
    public void handleError() {
        Log.e("TGExpress", "Error while performing WSCoupon");
    }

    @Override
    public void run() {
        JSONObject jsonObject = (JSONObject) directPerform();

        // With a null reply the fragment gets no callback at all, neither a result nor an error.
        if (jsonObject != null) {
            ArrayList<Coupon> coupons = new ArrayList<Coupon>();
            try {
                if (Thread.interrupted())
                    throw new InterruptedException();

                JSONArray dataArray = jsonObject.getJSONArray("Coupons");

                for(int i=0; i < dataArray.length(); i++)
                {
                    JSONObject jsonCoupon = dataArray.getJSONObject(i);

                    // The pattern is month, day and then a four-digit year, separated by slashes.
                    // Text in any other layout makes parseDateTime throw IllegalArgumentException,
                    // which the catch below handles like a JSON error.
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy");
                    DateTime start = dtf.parseDateTime(jsonCoupon.getString("EffBegDate"));
                    DateTime end = dtf.parseDateTime(jsonCoupon.getString("EffEndDate"));

                    // All nineteen fields are read with the strict getters. One missing key, or
                    // one value of the wrong type in any coupon, discards the whole batch.
                    Coupon coupon = new Coupon(jsonCoupon.getInt("i_restaurant_id"),
                            jsonCoupon.getInt("CouponID"),
                            jsonCoupon.getString("CouponPath"),
                            jsonCoupon.getString("Description"),
                            jsonCoupon.getString("Password"),
                            start,
                            end,
                            jsonCoupon.getInt("Remaining"),
                            jsonCoupon.getBoolean("IsLimited"),
                            jsonCoupon.getDouble("Coupon_Value"),
                            jsonCoupon.getDouble("Minimum_Value"),
                            jsonCoupon.getBoolean("IsSMQCoupon"),
                            jsonCoupon.getBoolean("IsSpecificItemCoupon"),
                            jsonCoupon.getInt("i_menu_id"),
                            jsonCoupon.getInt("i_item_id"),
                            jsonCoupon.getInt("i_item_qty"),
                            jsonCoupon.getBoolean("IsDineIn"),
                            jsonCoupon.getBoolean("IsDelivery"),
                            jsonCoupon.getBoolean("IsTakeOut"));

                    coupons.add(coupon);
                }

                // The fragment gets a single array, only after every coupon has parsed. An empty
                // Coupons array yields a zero-length array, not a no-data call.
                fragment.setCouponResponse(coupons.toArray(new Coupon[coupons.size()]));
            }
            catch (Exception e) {
                handleError();
                Log.d("TGExpress", "Exception", e);
            }
        }
    }
}
