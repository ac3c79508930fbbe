/*
 * Requests the coupon list for one restaurant and device and parses the reply's Coupons array into
 * Coupon objects, the same way CouponTask does. The request body holds only the restaurant and
 * unique ids. A null reply is skipped; any missing key, wrong type or unparsable date aborts
 * parsing and reaches handleError, which only logs.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.HomeFragment;
import com.caldetro.tgexpress.model.Coupon;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponTaskAtHome extends WebServiceTask {

    private static final String WS_URL = "http://api.ordering.example:8080/WSCoupon";
    private static final String[] WS_INPUT_NAME = { "CouponRequest" };
    private HomeFragment homeFragment;
    private String restaurantId;
    private String uniqueId;

    public CouponTaskAtHome(final HomeFragment hf, String restroId, String uuId) {
        super(WS_URL, WS_INPUT_NAME);
        homeFragment = hf;
        restaurantId = restroId;
        uniqueId = uuId;
    }

    @Override
    public String getJSON(int webServiceChoice) throws JSONException, UnsupportedEncodingException {
        JSONObject o = new JSONObject();
        o.put("i_restaurant_id", restaurantId);
        o.put("c_unique_id", uniqueId);
        return o.toString();
    }

    @Override
    public void handleError() {
        Log.e("TGExpress", "Error while performing WSCoupon");
    }

    @Override
    public void run() {
        try {
            final JSONObject jsonObject = (JSONObject) perform();
            // With no reply nothing is parsed and no error is logged.
            if (jsonObject != null) {
                ArrayList<Coupon> coupons = new ArrayList<Coupon>();
                // Interrupted status is tested and cleared before parsing; the thrown exception is
                // caught below and logged through handleError.
                if (Thread.interrupted()) {
                    // We were cancelled; stop.
                    throw new InterruptedException();
                }
                JSONArray array = jsonObject.getJSONArray("Coupons");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject coupon = array.getJSONObject(i);
                    // Dates use month/day/four-digit-year; a mismatch throws
                    // IllegalArgumentException and stops the loop.
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
                    DateTime effBegDate = fmt.parseDateTime(coupon.getString("EffBegDate"));
                    DateTime effEndDate = fmt.parseDateTime(coupon.getString("EffEndDate"));

                    // Positional arguments must follow the Coupon constructor's order; a missing
                    // key throws JSONException.
                    coupons.add(new Coupon(coupon.getInt("i_restaurant_id"), coupon.getInt("CouponID"),
                            coupon.getString("CouponPath"), coupon.getString("Description"), coupon.getString("Password"),
                            effBegDate, effEndDate, coupon.getInt("Remaining"), coupon.getBoolean("IsLimited"),
                            coupon.getDouble("Coupon_Value"), coupon.getDouble("Minimum_Value"), coupon.getBoolean("IsSMQCoupon"), coupon.getBoolean("IsSpecificItemCoupon"), coupon.getInt("i_menu_id"), coupon.getInt("i_item_id"), coupon.getInt("i_item_qty"),
                            coupon.getBoolean("IsDineIn"), coupon.getBoolean("IsDelivery"), coupon.getBoolean("IsTakeOut"))
                    );
                }
            }
        } catch (Exception e) {
            handleError();
            Log.d("TGExpress", "Exception", e);
        }
    }
}
