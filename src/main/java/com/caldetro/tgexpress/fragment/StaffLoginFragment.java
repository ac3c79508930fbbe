package com.caldetro.tgexpress.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;

/**
 * Staff login form, opened from the hidden item on the Credit screen. No staff credential service
 * exists, so the button only asks for both fields, keeps the staff login flag and returns to
 * Credit.
 */
public class StaffLoginFragment extends BaseFragment {
	private EditText staffUser;
	private EditText staffPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		getActivity().setTitle("Staff Login");
		staffUser = (EditText) getView().findViewById(R.id.staff_user);
		staffPassword = (EditText) getView().findViewById(R.id.staff_password);
		Button loginButton = (Button) getView().findViewById(R.id.staff_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				staffLogin();
			}
		});
	}

	private void staffLogin() {
		if (staffUser.getText().toString().trim().isEmpty()) {
			Utility.messageBox("Information incomplete", "Please enter your Staff user", getActivity());
			staffUser.requestFocus();
		} else if (staffPassword.getText().toString().isEmpty()) {
			Utility.messageBox("Information incomplete", "Please enter your Password", getActivity());
			staffPassword.requestFocus();
		} else {
			Login.setSharedPreferencesForStaffLogin(
					Utility.getSharedPreferences(getActivity()), true);
			mActivity.popFragments();
		}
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
			mActivity.popFragments();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
