/*
 * Shows the guest notice. Whether a back item appears depends only on an argument read in
 * onCreate.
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
 * Shown instead of a feature that needs a registered user. A tab root has no arguments and offers
 * no back item; pushed from More with is_backbuttonshown set, it offers back to More.
 */
public class GuestFragment extends BaseFragment {
	/**
	 * Argument key; a caller sets it to true to get the back item.
	 */
	public static final String KEY_IS_BACKBUTTONSHOWN = "com.caldetro.tgexpress.is_backbuttonshown";

	private boolean isBackButtonShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// No arguments and a missing key both mean false, as for a tab root.
		isBackButtonShown = args != null && args.getBoolean(KEY_IS_BACKBUTTONSHOWN, false);
		// With false, onCreateOptionsMenu is never called, so the More menu and its back item stay
		// hidden.
		setHasOptionsMenu(isBackButtonShown);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guest, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart so the title comes back when the user returns to this screen.
		getActivity().setTitle("Guest");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back_to_more:
			// Pops this screen off the tab stack. It relies on an AppMainTabActivity host, since
			// mActivity is null otherwise.
			mActivity.popFragments();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
