/*
 * Reuses CouponItemFragment's screen and arguments, changing only the menu.
 */
package com.caldetro.tgexpress.fragment;

import android.view.Menu;
import android.view.MenuInflater;

import com.caldetro.tgexpress.R;

/**
 * Shows a take-out or delivery coupon with the same arguments as CouponItemFragment. Such coupons
 * are applied at checkout, so only the back item is offered, not redeem.
 */
public class CouponItemForTakeOutFragment extends CouponItemFragment {

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Runs after the parent has inflated its items, so the redeem item is there to be removed.
		menu.removeItem(R.id.menu_redeem);
	}
}
