/*
 * Holds one notification record. Only the text is exposed, so restaurantId and endDate are stored
 * but never read here.
 */
package com.caldetro.tgexpress.model;

/**
 * The restaurant's notification text shown on the Home tab. A null notification is kept as "".
 */
public class Tweet {

	private String restaurantId;
	private String notification;
	private String endDate;

	public Tweet(
			String restaurantId,
			String notification,
			String endDate) {
		this.restaurantId = restaurantId;
		this.notification = notification != null ? notification : "";
		this.endDate = endDate;
	}

	public String getNotification() { return notification; }
}
