/*
 * Callback through which a delivery distance, or an error message, reaches the implementer.
 */
package com.caldetro.tgexpress.model;

public interface IGetDistanceble {
	public void setDistanceForDeliveryResponse(double distance, String errorMsg);
}
