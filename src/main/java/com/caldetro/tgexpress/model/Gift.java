/*
 * Holds one gift certificate: restaurant id, certificate id and path, description, password,
 * validity window, amount and creator. Unlike Coupon, the restaurant id and both dates are kept as
 * plain strings.
 */
package com.caldetro.tgexpress.model;

public class Gift 
{
	private String restaurantId;
	private int giftCertId;
	private String giftCertPath;
	private String description;
	private String password;
	private String effBegDate;
	private String effEndDate;
	private double amount;
	private String createdBy;
	
	public Gift(
			String restaurantId, 
			int giftId,
			String giftPath, 
			String description, 
			String password, 
			String effBegDate,
			String effEndDate,
			double amount,
			String createdBy			
			) 
	{
		this.restaurantId = restaurantId;
		this.giftCertId = giftId;
		this.giftCertPath = giftPath;
		this.description = description;
		this.password = password;
		this.effBegDate = effBegDate;
		this.effEndDate = effEndDate;
		this.amount = amount;
		this.createdBy = createdBy;
	}
	
	/**
	 * Returns the gift certificate id; the getter names match Coupon's.
	 */
	public int getCouponId() { return giftCertId; }
	public String getCouponPath() { return giftCertPath; }
	public String getDescription() { return description; }
	
	/**
	 * Inserts the two date strings exactly as stored, with no parsing or reformatting, so the text
	 * follows whatever format the source supplied.
	 */
	public String getValidity() {
	
		return String.format("Begin %s End %s", effBegDate, effEndDate); 
	}
	
	public double getAmount() { return amount; }
	
	@Override
	public String toString() {
		return String.format("restaurantId: %s, couponId: %d, couponPath: %s" +
								"description: %s, password: %s, " + 
								"effBegDate: %s, effEndDate: %s" + 
								"amount: %f, createdBy: %s",
				restaurantId, giftCertId, giftCertPath, description, password, effBegDate, effEndDate,
				amount, createdBy);
	}
}
