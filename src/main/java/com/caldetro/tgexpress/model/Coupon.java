/*
 * Holds one restaurant coupon: its validity window as Joda DateTime values, a usage count and
 * limit flag, a discount value with a minimum spend, flags for the order types it covers, and, for
 * item-specific coupons, the menu, item and quantity it targets. The constructor assigns every
 * field; after that the class only reads its state, and getValidity turns the two dates into
 * display text.
 */
package com.caldetro.tgexpress.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Coupon
{
	private int restaurantId;
	private int couponId;
	private String couponPath;
	private String description;
	private String password;
	private DateTime effBegDate;
	private DateTime effEndDate;
	/**
	 * Stored as given; nothing in this class decrements it or checks it against isLimited.
	 */
	private int remaining;
	private boolean isLimited;
	private double coupon_Value;
	private double minimum_Value;
	private boolean isSMQCoupon;
	private boolean isSpecificItemCoupon;
    /**
     * These three are package-private rather than private, so classes in this package can read
     * them directly as well as through getMenuId, getItemId and getItemQuantity.
     */
    int i_menu_id;
    int i_item_id;
    int i_item_qty;
	private boolean isDineIn;
	private boolean isDelivery;
	private boolean isTakeOut;
	
	public Coupon(
			int restaurantId, 
			int couponId,
			String couponPath, 
			String description, 
			String password, 
			DateTime effBegDate,
			DateTime effEndDate,
			int remaining,
			boolean isLimited,
			double coupon_Value,
			double minimum_Value,
			boolean isSMQCoupon,
			boolean isSpecificItemCoupon,
            int i_menu_id,
            int i_item_id,
            int i_item_qty,
			boolean isDineIn,
			boolean isDelivery,
			boolean isTakeOut
			) 
	{
                
		this.restaurantId = restaurantId;
        this.couponId = couponId;
		this.couponPath = couponPath;
		this.description = description;
		this.password = password;
		this.effBegDate = effBegDate;
		this.effEndDate = effEndDate;
		this.remaining = remaining;
		this.isLimited = isLimited;
		this.coupon_Value = coupon_Value;
		this.minimum_Value = minimum_Value;
		this.isSMQCoupon = isSMQCoupon;
		this.isSpecificItemCoupon = isSpecificItemCoupon;
        this.i_menu_id = i_menu_id;
        this.i_item_id = i_item_id;
        this.i_item_qty = i_item_qty;
		this.isDineIn = isDineIn;
		this.isDelivery = isDelivery;
		this.isTakeOut = isTakeOut;
	}
	
	public int getCouponId() { return couponId; }
	public int getRestaurantId() { return restaurantId; }
	public String getCouponPath() { return couponPath; }
	public String getDescription() { return description; }
	
	public DateTime getEFFBeginDate() {
		return effBegDate;
	}    
	public DateTime getEFFEndDate() {
		return effEndDate;
	}
    
	/**
	 * Formats both dates with the day/month/year pattern, giving "Begin dd/MM/yyyy End dd/MM/yyyy"
	 * with the digits filled in; both dates must be non-null, since toString is called on each.
	 */
	public String getValidity() {
		DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
		String effBegDateString = effBegDate.toString(fmt);
		String effEndDateString = effEndDate.toString(fmt);
	
		return String.format("Begin %s End %s", effBegDateString, effEndDateString); 
	}
	
	public int getRemaining() { return remaining; }
	public boolean isLimited() { return isLimited; }
	
	public double getCouponValue() { return coupon_Value; }
	public double getMinimumValue() { return minimum_Value; }
	public boolean isSMQCoupon() { return isSMQCoupon; }
	public boolean isSpecificItemCoupon() { return isSpecificItemCoupon; }
	
	public int getMenuId() { return i_menu_id; }
	public int getItemId() { return i_item_id; }
	public int getItemQuantity() { return i_item_qty; }
	
	public boolean isDineIn() { return isDineIn; }
	public boolean isDelivery() { return isDelivery; }
	public boolean isTakeOut() { return isTakeOut; }

	/**
	 * Covers only the ids, description, dates and limit fields; the value, minimum, order-type
	 * flags and item target are left out.
	 */
	@Override
	public String toString() {
		return String.format("restaurantId: %s, couponId: %d, " +
								"description: %s, " + 
								"effBegDate: %s, effEndDate: %s" + 
								"remaining: %d, isLimited: %b",
				restaurantId, couponId, description, effBegDate, effEndDate,
                remaining, isLimited);
	}
}
