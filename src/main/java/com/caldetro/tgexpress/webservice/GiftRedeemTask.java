/*
 * Redeems one gift certificate: the request names the restaurant, certificate, device, redeem
 * code, redeemer and position, and the reply's IsSuccessful and RedeemMsg go to the gift-redeem
 * screen through setRedeemResponse. A null reply makes no call. Any exception after a reply,
 * including a missing key or cancellation, ends in handleError, which calls showRedeemError on the
 * same fragment.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.GiftRedeemFragment;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftRedeemTask extends WebServiceTask {

    private static final String WS_URL = "http://api.ordering.example:8080/WSGiftCertRedeem";
    private static final String[] WS_INPUT_NAME = { "GiftCertRedeemRequest" };
    private GiftRedeemFragment giftRedeemFragment;
    private String restaurantId;
    private int giftId;
    private String uniqueId;
    private String redeemCode;
    private double latitude;
    private double longitude;
    private String redeemer;

    public GiftRedeemTask(final GiftRedeemFragment grf, String restroId, int gId, String uuId, final String rCode, double lat, double lon, String rem) {
        super(WS_URL, WS_INPUT_NAME);
        giftRedeemFragment = grf;
        restaurantId = restroId;
        giftId = gId;
        uniqueId = uuId;
        redeemCode = rCode;
        latitude = lat;
        longitude = lon;
        redeemer = rem;
    }

    @Override
    public String getJSON(int webServiceChoice) throws JSONException, UnsupportedEncodingException {
        JSONObject o = new JSONObject();
        o.put("i_restaurant_id", restaurantId);
        o.put("GiftCertID", giftId);
        o.put("c_unique_id", uniqueId);
        o.put("GiftCertRedeemCode", redeemCode);
        o.put("GiftCertRedeemer", redeemer);
        o.put("Latitude", latitude);
        o.put("Longitude", longitude);
        return o.toString();
    }

    @Override
    public void handleError() {
        giftRedeemFragment.showRedeemError();
    }

    @Override
    public void run() {
        JSONObject jsonObject = (JSONObject) perform();
        if (jsonObject != null) {
            try {
                // Interrupted status is read and cleared; the thrown exception routes cancellation
                // to showRedeemError.
                if (Thread.interrupted()) {
                    // We were cancelled; stop.
                    throw new InterruptedException();
                }

                // Both keys must exist with the right types, or JSONException leads to handleError
                // instead of a response.
                giftRedeemFragment.setRedeemResponse(jsonObject.getBoolean("IsSuccessful"), jsonObject.getString("RedeemMsg"));
            } catch (Exception e) {
                handleError();
                Log.d("TGExpress", "RedeemTask - Exception", e);
            }
        }
    }
}
