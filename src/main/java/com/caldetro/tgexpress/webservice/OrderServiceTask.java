/*
 * Submits an order's items together with its delivery, billing and payment details to the order
 * web service, then passes the reply to an OrderFragment. WS_INPUT_NAME has two entries, and
 * getJSON builds two different bodies by index: index 0 holds the items and any other index holds
 * the order details. setLocation has to be called before the task runs, or the coordinates and
 * distance are sent as 0.0. run treats the reply as a String and forwards it unchanged to done.
 */
package com.caldetro.tgexpress.webservice;

import android.util.Log;

import com.caldetro.tgexpress.fragment.OrderFragment;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderInfo;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.model.PaymentInfo;
import com.caldetro.tgexpress.model.PersonalInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderServiceTask extends WebServiceTask {
    private static final String WS_URL = "http://ws.ordering.example:8080/WSOrderService";
    private static final String[] WS_INPUT_NAME = { "ItemInfo", "OrderInfo" };

    private String restaurantId;
    private OrderFragment orderFragment;
    private String uniqueId;
    private Order order;
    private boolean isDelivered;
    private PersonalInfo deliveryInfo;
    private OrderInfo orderInfo;
    private PersonalInfo billingInfo;
    private PaymentInfo paymentInfo;
    private boolean isTipCash;
    /**
     * These three keep Java's default of 0.0 until setLocation is called, and getJSON sends
     * whatever they hold at that moment.
     */
    private double latitude;
    private double longitude;
    private double distance;

    public OrderServiceTask(OrderFragment fragment, String restaurantId, String uniqueId, Order order, boolean isDelivered, PersonalInfo delivery, OrderInfo orderInfo, PersonalInfo billingInfo, PaymentInfo paymentInfo, boolean isTipCash) {
        super(WS_URL, WS_INPUT_NAME, false);

        this.orderFragment = fragment;
        this.restaurantId = restaurantId;
        this.uniqueId = uniqueId;
        this.order = order;
        this.isDelivered = isDelivered;
        this.deliveryInfo = delivery;
        this.orderInfo = orderInfo;
        this.billingInfo = billingInfo;
        this.paymentInfo = paymentInfo;
        this.isTipCash = isTipCash;
    }

    public void setLocation(double latitude, double longitude, double distance)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    /**
     * Builds one JSON object per order item, in the order's own item sequence; an empty order
     * gives an empty array. getSpecialOrder must not return null, because trim is called on its
     * result.
     */
    private JSONArray getJSONArrayFromOrder() throws JSONException, UnsupportedEncodingException
    {
        JSONArray result = new JSONArray();

        for (int i=0; i < order.size(); i++) {
            OrderItem orderItem = order.getItem(i);

            JSONObject item = new JSONObject();
            item.put("i_restaurant_id", "104");
            item.put("i_menu_id", orderItem.getCategoryNo());
            item.put("c_item_option", orderItem.getSelectedItemOption());
            item.put("c_item_description", orderItem.getDescription());
            item.put("c_item_name", orderItem.getName());
            item.put("i_price_no", 1);
            item.put("i_quantity", orderItem.getQuantity());
            item.put("c_special_order", orderItem.getSpecialOrder().trim());
            item.put("i_item_no", orderItem.getItemNo());
            item.put("n_unit_price", orderItem.getPrice());

            // put(i, item) fills slots 0, 1, 2 and so on in turn, so it has the same effect as
            // appending.
            result.put(i, item);
        }
        return result;
    }

    @Override
    public String getJSON(int index) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObj = new JSONObject();
        // Index 0 yields {"OrderItem": [...]}, and every other index yields the order-details
        // object, so only two distinct bodies exist.
        if (index == 0)
        {
            jsonObj.put("OrderItem", getJSONArrayFromOrder());
        }
        else {
            // deliveryInfo, orderInfo, billingInfo and paymentInfo are all dereferenced here. None
            // of them may be null, even for an order that is not delivered.
            jsonObj.put("DeliveryInfo", this.deliveryInfo.getJSONObject());
            jsonObj.put("Latitude", this.latitude);
            jsonObj.put("OrderInfo", this.orderInfo.getJSONObject());
            jsonObj.put("BillingInfo", this.billingInfo.getJSONObject());
            jsonObj.put("PaymentInfo", this.paymentInfo.getJSONObject());
            jsonObj.put("IsDelivered", this.isDelivered);
            jsonObj.put("RestaurantID", this.restaurantId);
            jsonObj.put("UniqueID", this.uniqueId);
            jsonObj.put("Longitude", this.longitude);
            jsonObj.put("Distance", this.distance);
            jsonObj.put("InputType", "A");
            jsonObj.put("IsTipCash", this.isTipCash);
            // Tip and coupon are read from the Order rather than from constructor arguments, so
            // they reflect the order at the moment getJSON runs.
            jsonObj.put("TipAmount", order.getTipAmt());
            jsonObj.put("CouponID", order.getCouponId());
        }

        return jsonObj.toString();
    }

    @Override
    public void handleError() {
        orderFragment.showOrderError();
    }

    @Override
    public void run() {
        String result = (String) perform();
        // A null reply gives no callback and no error. Only an interrupt, or an exception thrown
        // by done, reaches handleError.
        if (result != null) {
            try {
                if (Thread.interrupted())
                    throw new InterruptedException();

                orderFragment.done(result);
            } catch (Exception e) {
                handleError();
                Log.d("TGExpress", "Exception", e);
            }
        }
    }
}
