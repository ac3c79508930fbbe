/*
 * Fetches gift certificates for one restaurant and user from a web service and passes them to a
 * GiftFragment. getJSON builds the request from the two ids given to the constructor. run calls
 * the inherited perform, turns each entry of the GiftCerts array into a Gift and delivers the
 * whole array at once. A null reply goes to getNoData instead, and any parse failure or interrupt
 * is logged through handleError without a result.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.GiftFragment;
import com.caldetro.tgexpress.model.Gift;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftTask extends WebServiceTask  {
    private static final String WS_URL = "http://ws.ordering.example:8080/WSGiftCert";
    private static final String[] WS_INPUT_NAME = { "GiftCertRequest" };

    private GiftFragment fragment;
    private String restaurantId;
    private String uniqueId;

    public GiftTask(GiftFragment fragment, String restaurantId, String uniqueId) {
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
        JSONObject jsonObject = (JSONObject) perform();

        // A null from perform means there is no usable reply, so the fragment is told through
        // getNoData and no parsing is attempted.
        if (jsonObject == null) {
            fragment.getNoData();
        }
        else {
            ArrayList<Gift> gifts = new ArrayList<Gift>();
            try {
                // Thread.interrupted clears the flag as it checks it. The thrown
                // InterruptedException lands in the catch below, so a cancelled task logs an error
                // instead of updating the fragment.
                if (Thread.interrupted())
                    throw new InterruptedException();

                JSONArray dataArray = jsonObject.getJSONArray("GiftCerts");

                for(int i=0; i < dataArray.length(); i++)
                {
                    JSONObject jsonGift = dataArray.getJSONObject(i);

                    // Every field is required. A missing key, or a non-numeric GiftCertID or
                    // Amount, throws JSONException and abandons the whole list rather than
                    // skipping that one entry.
                    Gift gift = new Gift(jsonGift.getString("i_restaurant_id"),
                            jsonGift.getInt("GiftCertID"),
                            jsonGift.getString("GiftCertPath"),
                            jsonGift.getString("Description"),
                            jsonGift.getString("Password"),
                            jsonGift.getString("EffBegDate"),
                            jsonGift.getString("EffEndDate"),
                            jsonGift.getDouble("Amount"),
                            jsonGift.getString("CreatedBy"));

                    gifts.add(gift);
                }

                // Results are delivered once, after every entry has parsed. An empty GiftCerts
                // array still calls setGiftResponse, with a zero-length array.
                fragment.setGiftResponse(gifts.toArray(new Gift[gifts.size()]));
            }
            catch (Exception e) {
                handleError();
                Log.d("TGExpress", "Exception", e);
            }
        }
    }
}
