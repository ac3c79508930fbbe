/*
 * Inflates the about layout and fills seven weekday text views with the hours that
 * BusinessHourDataSource returns for the keys "1" to "7". The views are looked up and filled again
 * on every start. The options menu has one item, which calls mActivity.popFragments. Two helpers
 * derive heights as fractions of the screen height.
 */
package com.caldetro.tgexpress.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.datasource.BusinessHourDataSource;

public class AboutFragment extends BaseFragment {

	private LinearLayout headerLayout;

	private ScrollView scrollView;

	private TextView txtMonday;
	private TextView txtTuesday;
	private TextView txtWednesday;
	private TextView txtThursday;
	private TextView txtFriday;
	private TextView txtSaturday;
	private TextView txtSunday;

	private Handler guiThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
		getActivity().setTitle("About");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getView() returns the inflated layout only after onCreateView has returned, so the
		// lookup waits until onStart. Because of this, the hours are read again each time the
		// fragment starts.
		findViews();
	}

	/**
	 * Returns 28% of the display height in pixels. The compound multiply truncates the double
	 * product back to int, so a 1920-pixel display gives 537 (from 537.6).
	 */
	private int getHeaderHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int headerHeight = displaymetrics.heightPixels;
		Log.d("TGExpress",
				String.format("AboutFragment - getHeaderHeight (real) = %d",
						headerHeight));
		headerHeight *= 0.28;
		Log.d("TGExpress", String
				.format("AboutFragment - getHeaderHeight (header) = %d",
						headerHeight));
		return headerHeight;
	}

	/**
	 * Returns 70% of the display height, truncated the same way: 1920 pixels gives 1344 and 1000
	 * gives 700.
	 */
	private int getScrollViewHeight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int scrollViewHeight = displaymetrics.heightPixels;
		Log.d("TGExpress", String.format(
				"AboutFragment - getScrollViewHeight (real) = %d", scrollViewHeight));
		scrollViewHeight *= 0.7;
		Log.d("TGExpress", String.format(
				"AboutFragment - getScrollViewHeight (scrollview) = %d",
				scrollViewHeight));
		return scrollViewHeight;
	}

	private void findViews() {
		txtMonday = (TextView) getView().findViewById(R.id.txt_monday);
		txtTuesday = (TextView) getView().findViewById(R.id.txt_tuesday);
		txtWednesday = (TextView) getView().findViewById(R.id.txt_wednesday);
		txtThursday = (TextView) getView().findViewById(R.id.txt_thurday);
		txtFriday = (TextView) getView().findViewById(R.id.txt_friday);
		txtSaturday = (TextView) getView().findViewById(R.id.txt_saturday);
		txtSunday = (TextView) getView().findViewById(R.id.txt_sunday);

		// The keys follow the field order, so "1" fills Monday and "7" fills Sunday. Each string
		// the data source returns is shown unchanged.
		txtMonday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("1"));
		txtTuesday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("2"));
		txtWednesday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("3"));
		txtThursday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("4"));
		txtFriday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("5"));
		txtSaturday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("6"));
		txtSunday.setText(BusinessHourDataSource.defaultHour(getActivity())
				.getBusinessHourByC_Date("7"));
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
		// The back item is handled above, but the superclass result is still returned, so this
		// method never reports the item as consumed by itself.
		return super.onOptionsItemSelected(item);
	}

}
