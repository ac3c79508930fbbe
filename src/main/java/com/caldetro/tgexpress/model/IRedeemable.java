/*
 * Callback reporting a redeem attempt's outcome, or an error, to the implementer.
 */
package com.caldetro.tgexpress.model;

public interface IRedeemable {
	public void setRedeemResponse(boolean isSuccessful, String result);
	public void showRedeemError();
}
