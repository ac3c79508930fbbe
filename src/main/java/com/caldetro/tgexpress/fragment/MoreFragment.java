/*
 * Builds the "More" screen and wires its buttons each time the fragment starts. The gift and
 * settings buttons read the login state from shared preferences on every click: a logged-in user
 * gets the target fragment, and anyone else gets a GuestFragment plus a toast asking them to
 * register. The map button opens a separate activity, while the about and credit buttons push
 * their fragments with no login check.
 */
package com.caldetro.tgexpress.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.caldetro.tgexpress.NewMyMapActivity;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;

public class MoreFragment extends BaseFragment {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle("More");

		// Buttons are looked up through the activity's view hierarchy rather than this fragment's
		// own view, so these ids must resolve there once onCreateView's layout is attached, which
		// happens before onStart.
		Button btnGift = (Button) getActivity().findViewById(R.id.btn_gift);
		btnGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The check runs at click time rather than in onStart, so a login made after this
				// screen appeared is honoured without restarting the fragment.
				if (Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
					mActivity.pushFragments("More", new GiftFragment(), true,
							true);
				} else {

					GuestFragment fragment = new GuestFragment();
					Bundle data = new Bundle();
					// The argument is set before the fragment is pushed, because the guest screen
					// receives this boolean only through its arguments bundle.
					data.putBoolean(
							"com.caldetro.tgexpress.is_backbuttonshown",
							true);
					fragment.setArguments(data);

					mActivity.pushFragments("More", fragment, true, true);
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.please_register_access_feature),
							Toast.LENGTH_LONG).show();

				}
			}
		});

		Button btnSetting = (Button) getActivity().findViewById(
				R.id.btn_Setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
					SettingFragment fragment = new SettingFragment();
					mActivity.pushFragments("More", fragment, true, true);
				} else {

					GuestFragment fragment = new GuestFragment();
					Bundle data = new Bundle();
					data.putBoolean(
							"com.caldetro.tgexpress.is_backbuttonshown",
							true);
					fragment.setArguments(data);

					mActivity.pushFragments("More", fragment, true, true);
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.please_register_access_feature),
							Toast.LENGTH_LONG).show();

				}
			}
		});

		Button btnMap = (Button) getActivity().findViewById(R.id.btn_map);
		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map is opened with startActivity, so it leaves this fragment stack entirely
				// instead of being pushed under "More".
				Intent intent = new Intent(getActivity(),
						NewMyMapActivity.class);
				startActivity(intent);

			}
		});

		Button btnAbout = (Button) getActivity().findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AboutFragment fragment = new AboutFragment();
				mActivity.pushFragments("More", fragment, true, true);

			}
		});

		Button btnCredit = (Button) getActivity().findViewById(R.id.btn_credit);
		btnCredit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CreditFragment fragment = new CreditFragment();
				mActivity.pushFragments("More", fragment, true, true);

			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.more, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

}
