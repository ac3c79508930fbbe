/*
 * Collects a redeemer name and a redeem code for one gift and submits them, together with the
 * latest known position, as a GiftRedeemTask on a single-thread executor. onStart wires the
 * buttons, creates the handler and the executor, and subscribes to updates from the best enabled
 * location provider. onStop unsubscribes and shuts the executor down. The public showRedeemError()
 * and setRedeemResponse bring results back. They post onto the handler, so a worker thread can
 * call them, and each dismisses the progress dialog before showing the outcome.
 */
package com.caldetro.tgexpress.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.GiftRedeemTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class GiftRedeemFragment extends BaseFragment {

	private Button redeem;
	private Button back_to_coupon;
	private EditText edtRedeemCode;
	private EditText edtRedeemer;
	private int giftId;
	private TextView tvRedeemResult;
	/**
	 * Created in onStart on the main thread, so runnables posted from other threads run on the UI
	 * thread.
	 */
	private Handler guiThread;
	private ExecutorService wsExecutor;
	/**
	 * Only the latest request is tracked, and redeem cancels it before it submits another.
	 */
	private Future<?> wsFuture;
	private ProgressDialog progressDialog;
	private LocationManager locationManager;
	/**
	 * Replaced by each listener update. It stays null until a fix exists, and then redeem sends
	 * 0.0, 0.0.
	 */
	private Location location;
	private String bestProvider;
	private LocationListener locationListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.redeem_gift, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle args = getArguments();
		giftId = args.getInt("com.caldetro.tgexpress.giftid", 0);
		
		String description = args.getString("com.caldetro.tgexpress.giftdescription");
		// The gift description becomes the screen title.
		getActivity().setTitle(description);
		
		edtRedeemer = (EditText) getView().findViewById(R.id.redeemer);
		edtRedeemCode = (EditText) getView().findViewById(R.id.redeem_code);
		redeem = (Button) getView().findViewById(R.id.redeem);
		back_to_coupon = (Button) getView().findViewById(R.id.back_to_coupon);
		tvRedeemResult = (TextView) getView().findViewById(R.id.redeem_result);
		
		redeem.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			redeem();
    		}
    	});
    		
    	back_to_coupon.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			mActivity.popFragments(1);
    		}
    	});
    
    	guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();
        
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    	Criteria criteria = new Criteria();
    	// Passing true limits the choice to enabled providers. An empty Criteria sets no
    	// requirements.
    	bestProvider = locationManager.getBestProvider(criteria, true);
    	// With every provider off there is no fix to seed or update.
    	if (bestProvider == null) {
    		return;
    	}
    	// Seeds a position so a redeem sent right away can carry coordinates. This can still be
    	// null.
    	location = locationManager.getLastKnownLocation(bestProvider);
    
    	// Updates arrive at most every 2000 ms and only after 10 m of movement. The listener is
    	// stored so onStop can remove it.
    	locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener = new LocationListener() {
   
    		@Override
    		public void onLocationChanged(Location location) {
    			GiftRedeemFragment.this.location = location;
    		}

    		@Override
    		public void onStatusChanged(String provider, int status, Bundle extras) {
    			;
    		}

    		@Override
    		public void onProviderEnabled(String provider) {
    			;
    		}
        
    		@Override
    		public void onProviderDisabled(String provider) {
    			;
    		}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart asks for location updates and makes a new executor again.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		// shutdown lets an already submitted task finish. Later submits are rejected until onStart
		// builds a new executor.
		wsExecutor.shutdown();
	}
	
	private boolean isValidInput(String redeemer, String redeemCode) {
		// Both values must be non-null and non-empty. A string of spaces passes.
		return !(redeemer == null || redeemCode == null || 
				redeemer.length() == 0 || redeemCode.length() == 0) ;
				
	}
	
	private void redeem() {
		String redeemer = edtRedeemer.getText().toString();
		String redeemCode = edtRedeemCode.getText().toString();
		        
    	// Empty input shows the error inline and sends nothing, before any dialog is opened.
    	if (isValidInput(redeemer, redeemCode) == false) {
    		showRedeemError(R.string.redeem_empty);
    		
    		return;
    	} 
    	
		// This dialog is not cancelable, so it stays until one of the posted callbacks dismisses
		// it.
		progressDialog = ProgressDialog.show(
				getActivity(), "", getResources().getString(R.string.processing_please_wait), true);
		
		if(wsFuture != null) {
			// Cancels, with interruption, an earlier request that is still queued or running.
			wsFuture.cancel(true);
		}
		
		// These zero coordinates are what gets sent when no fix is available.
		double latitude = 0.0;
		double longitude = 0.0;
		
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		try {
			GiftRedeemTask giftRedeemTask = 
					new GiftRedeemTask(this, 
							"104", giftId, 
							Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
							redeemCode, latitude, longitude, redeemer);
			wsFuture = wsExecutor.submit(giftRedeemTask);           	
        } catch (RejectedExecutionException e) {
            // Thrown when the executor has been shut down; the request is then only logged.
            Log.d("TGExpress", "RejectedExecutionException", e);
        }
	}
	
	private void showRedeemSuccess() {
		tvRedeemResult.setText(R.string.redeem_success);
	}
	
	private void showRedeemError(String msg) {
		tvRedeemResult.setText(msg);
	}
	
	/**
	 * Resolves a string resource and shows it through the text overload.
	 */
	private void showRedeemError(int stringId) {
		showRedeemError(getResources().getString(stringId));
	}
	
	/**
	 * Posted to the UI thread. It dismisses the dialog opened by redeem and shows the generic
	 * redeem error.
	 */
	public void showRedeemError() {
		guiThread.post(new Runnable() {
            public void run() {
            	progressDialog.dismiss();
            	showRedeemError(R.string.redeem_error);
            }
        });
	}
	
	/**
	 * Posted to the UI thread. On success it shows the success text and calls popFragments(1);
	 * otherwise it shows the given message as it is.
	 */
	public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {
        guiThread.post(new Runnable() {
            public void run() {
            	progressDialog.dismiss();
            	if (isRedeemed) {
            		showRedeemSuccess();
            		mActivity.popFragments(1);
            	} else {
            		showRedeemError(redeemMsg);
            	}
            }
        });
	}
}
