/*
 * Shows static coupon help inside the Coupon tab. It sets the title whenever it becomes visible
 * and offers one menu item that pops it off the tab's stack.
 */
package com.caldetro.tgexpress.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;

/**
 * Help text on how coupons are used, opened from the Coupon list. Back returns to the list.
 */
public class CouponInstructionFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Turns on this fragment's options menu so that onCreateOptionsMenu below can add the back
		// item.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.coupon_instruction, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart so the title comes back whenever this screen becomes visible again.
		getActivity().setTitle("Coupon Instruction");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The Coupon tab's back item lives in the redeem menu; only back is offered here.
		inflater.inflate(R.menu.redeem, menu);
		// Removed right after inflating, so only the back item is left.
		menu.removeItem(R.id.menu_redeem);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_redeem:
			// Needs an AppMainTabActivity host; with any other host mActivity is null.
			mActivity.popFragments();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
