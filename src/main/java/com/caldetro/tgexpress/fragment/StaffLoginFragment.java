/*
 * Shows a fixed staff-login notice inside a tab, with a back item that pops it off the tab's
 * fragment stack.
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
 * Staff login screen, opened from the hidden item on the Credit screen. Staff sign-in is a service
 * of its own that the app's web service does not offer, so the screen only says so and goes back.
 */
public class StaffLoginFragment extends BaseFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always on, so the back item is offered whenever this screen is shown.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff_login, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart so the title comes back when this screen is shown again.
		getActivity().setTitle("Staff Login");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Borrows the More menu for its back item, which is why the id handled below is
		// menu_back_to_more.
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			// Needs an AppMainTabActivity host, which onAttach stores in mActivity.
			mActivity.popFragments();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
