/*
 * Shows a list of coupons fetched by a background web request, grouped under headers, and opens a
 * detail screen for the coupon the user taps. onStart creates a UI Handler and a single-thread
 * executor, shows a progress dialog and submits a CouponTask. setCouponResponse and getNoData post
 * their work to that Handler, so they can be called from the worker thread while the dialog and
 * list are still only touched on the UI thread. The response is flattened into CouponContainer
 * rows, and the one list backs both the adapter and the click handler so their positions line up.
 */
package com.caldetro.tgexpress.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.model.Coupon;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.CouponTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class CouponFragment extends BaseFragment {
	/**
	 * Mixed header and coupon rows currently shown; it is replaced on each response and indexed by
	 * click position, so it must be the same list handed to the adapter.
	 */
	private List<CouponContainer> couponContainerList;
	private ExecutorService wsExecutor;
	/**
	 * Pending request, cancelled before a new one is submitted.
	 */
	private Future<?> wsFuture;
	private ProgressDialog dialog;
	private Handler guiThread;
	private ListView couponList;
	/**
	 * Bundle keys for the detail screens; CouponItemFragment reads them back through these
	 * constants.
	 */
	public static final String KEY_COUPON_ID = "com.caldetro.tgexpress.couponid";
	public static final String KEY_COUPON_DESCRIPTION = "com.caldetro.tgexpress.coupondescription";
	public static final String KEY_COUPON_PATH = "com.caldetro.tgexpress.couponpath";
	public static final String KEY_COUPON_REMAINING = "com.caldetro.tgexpress.couponremaining";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.coupon, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.coupon, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_coupon_instruction:
	    	mActivity.pushFragments("Coupon", new CouponInstructionFragment(), true, true);
	        break;
	    default:
			break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Coupon List");
		// The Handler must exist before any response is posted, and a fresh executor is made on
		// every start because onStop shuts the previous one down and a shut-down executor rejects
		// new tasks.
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
		getCoupons();
		// Looking up the list after submitting the request still works, because responses are
		// posted to this thread's Handler and so run no earlier than the return of onStart.
		couponList = (ListView)getView().findViewById(R.id.coupon_list);
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CouponContainer couponContainer = couponContainerList.get(position);
				Coupon coupon = couponContainer.getCoupon();
				// Header rows carry no coupon
				if(coupon == null) {
					return;
				}
				
				// Either amount being positive opens the take-out screen: value 0.0 with minimum
				// 5.0 opens CouponItemForTakeOutFragment, while 0.0 and 0.0 opens
				// CouponItemFragment.
				if(coupon.getCouponValue() > 0.0 || coupon.getMinimumValue() > 0.0){
					CouponItemForTakeOutFragment itemFragment = new CouponItemForTakeOutFragment();
					Bundle couponBundle = new Bundle();
					// Both branches pass the same four values under the same keys.
					couponBundle.putInt(KEY_COUPON_ID, coupon.getCouponId());
					couponBundle.putString(KEY_COUPON_DESCRIPTION, coupon.getDescription());
					couponBundle.putString(KEY_COUPON_PATH, coupon.getCouponPath());
					couponBundle.putInt(KEY_COUPON_REMAINING, coupon.getRemaining());
					itemFragment.setArguments(couponBundle);
					mActivity.pushFragments("Coupon", itemFragment, true, true);
				}
				else {
					CouponItemFragment itemFragment = new CouponItemFragment();
					Bundle couponBundle = new Bundle();
					couponBundle.putInt(KEY_COUPON_ID, coupon.getCouponId());
					couponBundle.putString(KEY_COUPON_DESCRIPTION, coupon.getDescription());
					couponBundle.putString(KEY_COUPON_PATH, coupon.getCouponPath());
					couponBundle.putInt(KEY_COUPON_REMAINING, coupon.getRemaining());
					itemFragment.setArguments(couponBundle);
					mActivity.pushFragments("Coupon", itemFragment, true, true);
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart shows the dialog and sends the request again.
		dialog.dismiss();
		wsExecutor.shutdown();
	}
	
	private void getCoupons() {
		// The dialog is indeterminate and is dismissed by the response callbacks or by onStop.
		dialog = ProgressDialog.show(getActivity(), "", "Loading coupon, Please wait..", true);
		if (wsFuture != null) {
			// Passing true interrupts the previous request if it is still running.
			wsFuture.cancel(true);
		}
		try {
			// The fragment itself is handed to the task as the target of its callbacks, along with
			// the unique ID stored in shared preferences.
			CouponTask task = new CouponTask(this, "104", Login.getUniqueID(Utility.getSharedPreferences(getActivity())));
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}
	
	/**
	 * Runs on the UI thread: dismisses the dialog, deletes every stored coupon through
	 * CouponDataSource and shows a toast, leaving the list as it was.
	 */
	public void getNoData() {
		guiThread.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				CouponDataSource.defaultCoupon(getActivity()).deleteAllCouponDirectly();
				Toast.makeText(getActivity(), "No Coupon available at this time", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * This will be called when web service returns coupons
	 * @param coupons
	 */
	public void setCouponResponse(final Coupon[] coupons) {
		guiThread.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				// An empty array shows a single message row, which onItemClick ignores because its
				// coupon is null.
				if(coupons.length > 0){
					// Coupons are stored before the rows are built from the same array.
					CouponDataSource.defaultCoupon(getActivity()).insertCoupons(coupons);
					couponContainerList = getCouponContainer(coupons);
					NewCouponListAdapter adapter = new NewCouponListAdapter(getActivity(), couponContainerList);
					couponList.setAdapter(adapter);
				}
				else {
					couponContainerList = getNoCouponContainer();
					couponList.setAdapter(new NewCouponListAdapter(getActivity(), couponContainerList));
				}
			}
		});
	}
	
	private List<CouponContainer> getNoCouponContainer() {
		List<CouponContainer> containerList = new ArrayList<CouponFragment.CouponContainer>();
		CouponContainer container = new CouponContainer("No coupon available at this time", null);
		containerList.add(container);
		return containerList;
	}
	
	/**
	 * A coupon is dine-in only when its value and minimum are both exactly 0.0; every other coupon
	 * is take-out. For A(0,0), B(2.5,0) and C(0,0) the rows are Dine-in header, A, C, Take-out
	 * header, B, keeping array order within a group.
	 */
	private List<CouponContainer> getCouponContainer(final Coupon[] coupons) {
		List<CouponContainer> containerList = new ArrayList<CouponFragment.CouponContainer>();
		List<Coupon> dineInCouponList = new ArrayList<Coupon>();
		List<Coupon> inAppCouponList = new ArrayList<Coupon>();
		for (Coupon coupon : coupons) {
			if(coupon.getCouponValue() == 0.0 && coupon.getMinimumValue() == 0.0) {
				dineInCouponList.add(coupon);
			}
			else {
				inAppCouponList.add(coupon);
			}
		}
		// A group with no coupons gets no header.
		if(dineInCouponList.size() > 0) {
			CouponContainer container = new CouponContainer("Dine-in Coupons", null);
			containerList.add(container);
			for (Coupon coupon : dineInCouponList) {
				// The empty name is what marks a coupon row for getView.
				CouponContainer couponContainer = new CouponContainer("", coupon);
				containerList.add(couponContainer);
			}
		}
		if(inAppCouponList.size() > 0) {
			CouponContainer container = new CouponContainer("Take-out/ Delivery Coupons", null);
			containerList.add(container);
			for (Coupon coupon : inAppCouponList) {
				CouponContainer couponContainer = new CouponContainer("", coupon);
				containerList.add(couponContainer);
			}
		}
		return containerList;
	}

	/**
	 * Chooses each row's layout from its container, inflating a new view on every call without
	 * reusing convertView.
	 */
	private class NewCouponListAdapter extends BaseAdapter {
		
		private List<CouponContainer> couponContainerList;
		private LayoutInflater inflater;
		
		public NewCouponListAdapter(Context context, List<CouponContainer> couponContainerList) {
			super();
			inflater = (LayoutInflater)context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
			this.couponContainerList = couponContainerList;
		}

		@Override
		public int getCount() {
			// A null list shows zero rows.
			return couponContainerList == null ? 0 : couponContainerList.size();
		}

		@Override
		public Object getItem(int position) {
			return couponContainerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; the click handler relies on the position, not the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("getView " + position + " " + convertView);
            View rowView = null;
            CouponContainer container = couponContainerList.get(position);
            // A non-empty name means a header row; otherwise the container must hold a non-null
            // coupon, whose description and validity fill the two text views.
            if(container.getName().length() > 0) {
            	rowView = inflater.inflate(R.layout.option_header_row, null);
            	TextView titleText = (TextView)rowView.findViewById(R.id.option_header_title);
            	titleText.setText(container.getName());
            }
            else {
            	Coupon coupon = container.getCoupon();
		    	rowView=inflater.inflate(R.layout.menu_det, parent, false);
	          
			    TextView nameView = (TextView) rowView.findViewById(R.id.menu_det_1);
			    nameView.setText(coupon.getDescription());
			    
			    TextView descView = (TextView) rowView.findViewById(R.id.menu_det_2);
			    descView.setText(coupon.getValidity());
            }

            return rowView;
		}
		
	}
	
	/**
	 * One list row: a header has a non-empty name and a null coupon, a coupon row has an empty
	 * name and a coupon.
	 */
	private class CouponContainer {
		String name;
		Coupon coupon;
		public CouponContainer(String name, Coupon coupon) {
			super();
			this.name = name;
			this.coupon = coupon;
		}
		public String getName() {
			return name;
		}
		public Coupon getCoupon() {
			return coupon;
		}
	}
}
