/*
 * Redeems a coupon for a user and reports the outcome to any IRedeemable. getJSON packs the
 * restaurant, coupon, user, redeem code, position, redeemer and order number into one request. run
 * calls perform and passes the IsSuccessful flag and the RedeemMsg text to setRedeemResponse.
 * Parse failures and interrupts call showRedeemError through handleError, while a null reply
 * produces no callback.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.model.IRedeemable;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemTask extends WebServiceTask {
    private static final String WS_URL = "http://ws.ordering.example:8080/WSRedeem";
    private static final String[] WS_INPUT_NAME = { "RedeemRequest" };

    /**
     * The field is typed as the interface, so any screen that implements setRedeemResponse and
     * showRedeemError can receive the result.
     */
    private IRedeemable redeemable;
    private String restaurantId;
    private int couponId;
    private String uniqueId;
    private String redeemCode;
    private double latitude;
    private double longitude;
    private String redeemer;
    private String orderNo;

    public RedeemTask(IRedeemable redeemFragment, String restaurantId, int couponId, String uniqueId, String redeemCode, double latitude, double longitude, String redeemer, String orderNo) {
        super(WS_URL, WS_INPUT_NAME);

        this.redeemable = redeemFragment;
        this.restaurantId = restaurantId;
        this.couponId = couponId;
        this.uniqueId = uniqueId;
        this.redeemCode = redeemCode;
        this.redeemer = redeemer;
        this.latitude = latitude;
        this.longitude = longitude;
        this.orderNo = orderNo;
    }

    @Override
    public String getJSON(int index) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("i_restaurant_id", this.restaurantId);
        // couponId is put as an int, so it is sent as a JSON number, while restaurantId is a
        // String and goes out quoted.
        jsonObj.put("couponID", this.couponId);
        jsonObj.put("c_unique_id", this.uniqueId);
        jsonObj.put("RedeemCode", this.redeemCode);
        jsonObj.put("Latitude", this.latitude);
        jsonObj.put("Longitude", this.longitude);
        jsonObj.put("Redeemer", this.redeemer);
        jsonObj.put("c_order_no", this.orderNo);

        return jsonObj.toString();
    }

    @Override
    public void handleError() {
        redeemable.showRedeemError();
    }

    @Override
    public void run() {
        JSONObject jsonObject = (JSONObject)perform();

        if (jsonObject != null) {
            try {
                if (Thread.interrupted())
                    throw new InterruptedException();

                // getBoolean also accepts the strings "true" and "false". Any other value, or a
                // missing RedeemMsg, throws and shows the redeem error instead.
                redeemable.setRedeemResponse(jsonObject.getBoolean("IsSuccessful"), jsonObject.getString("RedeemMsg"));
            }
            catch(Exception e) {
                handleError();
                Log.d("TGExpress", "RedeemTask - Exception", e);
            }
        }
    }
}
