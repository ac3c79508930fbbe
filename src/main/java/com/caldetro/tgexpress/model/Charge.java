/*
 * Immutable value holding one extra charge tied to a restaurant, with its id, name, price and two
 * flags for the order types it applies to; the constructor sets every field and only getters
 * follow.
 */
package com.caldetro.tgexpress.model;

public class Charge {

	private int restaurantId;
    private int chargeId;
	private String chargeName;
	private double chargePrice;
	/**
	 * Delivery and takeout are independent flags, so one charge can apply to both order types, to
	 * either one, or to neither.
	 */
	private boolean isDelivery;
	private boolean isTakeout;
	
	public Charge(
			int restaurantId, 
            int chargeId,
			String chargeName, 
			double chargePrice, 
			boolean isDelivery, 
			boolean isTakeout) {
		this.restaurantId = restaurantId;
        this.chargeId = chargeId;
		this.chargeName = chargeName;
		this.chargePrice = chargePrice;
		this.isDelivery = isDelivery;
		this.isTakeout = isTakeout;
	}
    public int getChargeId() { return chargeId; }
	public int getRestaurantId() { return restaurantId; }
	public double getChargePrice() { return chargePrice; }
	public String getChargeName() { return chargeName; }
	public boolean isDelivery() { return isDelivery; }
	public boolean isTakeout() { return isTakeout; }
}
