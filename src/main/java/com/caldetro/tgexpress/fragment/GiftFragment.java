/*
 * Shows the list of gift certificates fetched by a background GiftTask and opens GiftItemFragment
 * for the tapped one. It follows the same flow as the coupon list: onStart creates a UI Handler
 * and a single-thread executor, shows a progress dialog and submits the task, and setGiftResponse
 * or getNoData post their work back to the Handler. The received array is kept so that a click
 * position maps directly to the gift shown in that row.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Gift;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.GiftTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class GiftFragment extends BaseFragment {
	/**
	 * Replaced on each response; onItemClick indexes it by position, which matches the adapter's
	 * one row per element.
	 */
	private Gift[] gifts;
	private ExecutorService wsExecutor;
	private Future<?> wsFuture;
	/**
	 * Bundle keys read by GiftItemFragment.
	 */
	public static final String KEY_GIFT_ID = "com.caldetro.tgexpress.giftid";
	public static final String KEY_GIFT_DESCRIPTION = "com.caldetro.tgexpress.giftdescription";
	public static final String KEY_GIFT_PATH = "com.caldetro.tgexpress.giftpath";
	public static final String KEY_GIFT_AMOUNT = "com.caldetro.tgexpress.giftamount";
	private ProgressDialog dialog;
	private Handler guiThread;
	private ListView giftList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.gift, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		getActivity().setTitle("Gift List");
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
		// The Handler and executor must exist before this call submits the request and before any
		// response is posted.
		getGifts();
		
		giftList = (ListView)getView().findViewById(R.id.gift_list);
		giftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Gift singleGift = gifts[position];		
				GiftItemFragment fragment = new GiftItemFragment();
				Bundle data = new Bundle();
				data.putInt(KEY_GIFT_ID, singleGift.getCouponId());
				data.putString(KEY_GIFT_DESCRIPTION, singleGift.getDescription());
				data.putString(KEY_GIFT_PATH, singleGift.getCouponPath());
				// The amount travels as a double, unlike the int id.
				data.putDouble(KEY_GIFT_AMOUNT, singleGift.getAmount());
				fragment.setArguments(data);
				mActivity.pushFragments("More", fragment, true, true);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart shows the dialog and sends the request again.
		dialog.dismiss();
		// Each onStart makes a new executor, so shutting this one down does not block the next
		// visit.
		wsExecutor.shutdown();
	}
	
	private void getGifts() {
		dialog = ProgressDialog.show(getActivity(), "", "Loading gift, Please wait..", true);
		if (wsFuture != null) {
			// Passing true interrupts the previous request if it is still running.
			wsFuture.cancel(true);
		}
		try {
			GiftTask task = new GiftTask(this, "104", Login.getUniqueID(Utility.getSharedPreferences(getActivity())));
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}
	
	/**
	 * Runs on the UI thread: dismisses the dialog and shows a toast; the list and stored gifts
	 * stay as they were.
	 */
	public void getNoData() {
		guiThread.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				Toast.makeText(getActivity(), "No Gift Certificates available at this time", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * This will be called when web service returns gifts
	 * @param newGifts
	 */
	public void setGiftResponse(final Gift[] newGifts) {
		guiThread.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				// Assigned alongside the new adapter so click positions and rows refer to the same
				// array.
				gifts = newGifts;
				GiftListAdapter adapter = new GiftListAdapter(getActivity(), newGifts);
				giftList.setAdapter(adapter);
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.more, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.menu_back_to_more:
			mActivity.popFragments();
			break;
	    default:
			break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Renders rows straight from the Gift array rather than from the adapter's own items.
	 */
	private static class GiftListAdapter extends ArrayAdapter<String> {

		private final Context context;
		private final Gift[] gifts;
		public GiftListAdapter(Context context, Gift[] values) {
			// The array of nulls only sets the row count: 4 gifts give 4 null strings and so 4
			// rows, each filled from gifts in getView.
			super(context, R.layout.menu_det, new String[values.length]);
			this.context = context;
			this.gifts = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View rowView=inflater.inflate(R.layout.menu_det, parent, false);
          
		    TextView nameView = (TextView) rowView.findViewById(R.id.menu_det_1);
		    nameView.setText(gifts[position].getDescription());
		    
		    TextView descView = (TextView) rowView.findViewById(R.id.menu_det_2);
		    descView.setText(gifts[position].getValidity());
		    return rowView;
		}
	}
}
