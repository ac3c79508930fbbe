/*
 * Redeems a coupon through a web service and shows the outcome. onStart reads the coupon id and
 * title from the arguments, binds the form and buttons, and starts listening for location fixes so
 * the latest position can go with the request. The redeem button checks that both fields are
 * filled, shows a progress dialog and submits a RedeemTask to a single-thread executor. The task
 * reports back through the IRedeemable callbacks; both of them post to a Handler so the dialog is
 * dismissed and the result shown on the thread that ran onStart. onStop releases the location
 * listener and shuts the executor down.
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
import com.caldetro.tgexpress.model.IRedeemable;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.RedeemTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class RedeemFragment extends BaseFragment implements IRedeemable {

	/**
	 * Taken from the fragment arguments in onStart; 0 when the argument is absent.
	 */
	private int couponId;
	private EditText edtRedeemer;	
	private EditText edtRedeemCode;

	private Button redeem;
	private Button back_to_coupon;
	private TextView tvRedeemResult;
	private boolean isRedeemed = false;		
	
	private LocationManager locationManager;
    /**
     * Latest known fix, replaced by the listener; stays null until one is available.
     */
    private Location location;
    private String bestProvider;
    private LocationListener locationListener;
    
	/**
	 * Created in onStart, so callbacks posted here run on the thread that ran onStart.
	 */
	private Handler guiThread;
	private ExecutorService wsExecutor;
	private ProgressDialog progressDialog;
	/**
	 * The pending request, kept so a new redeem can cancel it first.
	 */
	private Future<?> wsFuture;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.redeem, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Bundle args = this.getArguments();
		// Arguments must be set, or getArguments returns null and this line throws.
		this.couponId = args.getInt("com.caldetro.tgexpress.couponid", 0);
		getActivity().setTitle(args.getString("com.caldetro.tgexpress.coupondescription"));
		
		edtRedeemer = (EditText)getView().findViewById(R.id.redeemer);
		edtRedeemCode = (EditText)getView().findViewById(R.id.redeem_code);
		redeem = (Button)getView().findViewById(R.id.redeem);
		back_to_coupon = (Button)getView().findViewById(R.id.back_to_coupon);
		tvRedeemResult = (TextView)getView().findViewById(R.id.redeem_result);
		
		redeem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				redeem();
			}});
		
		back_to_coupon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mActivity.popFragments(0);
			}});
		
		guiThread		 = new Handler();
		wsExecutor		 = Executors.newSingleThreadExecutor();
		
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
   	    Criteria criteria = new Criteria();
	    bestProvider = locationManager.getBestProvider(criteria, true);
	    // With every provider off there is no fix to seed or update.
	    if (bestProvider == null) {
	    	return;
	    }
	    
	    location = locationManager.getLastKnownLocation(bestProvider);
	    
    	// Asks for updates at most every 2000 ms and only after a move of 10 m; the listener only
    	// stores the newest fix.
    	locationManager.requestLocationUpdates(bestProvider, 
                2000, 
                10, locationListener = new LocationListener(){
					@Override
					public void onLocationChanged(Location location) {
						RedeemFragment.this.location = location;						
					}

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
						
					}

					@Override
					public void onProviderEnabled(String provider) {
						
					}

					@Override
					public void onProviderDisabled(String provider) {
						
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
		wsExecutor.shutdown();
	}

	/**
	 * Returns false when either value is null or empty, so both fields are required.
	 */
	private boolean isValidInput(String redeemer,String redeemCode){
		
		return (redeemer == null || redeemCode == null || 
				redeemer.length() == 0 || redeemCode.length() == 0)? false : true;
	}
	
	private void redeem(){
		
		String redeemer = edtRedeemer.getText().toString();
		String redeemCode = edtRedeemCode.getText().toString();
		
		if(!isValidInput(redeemer,redeemCode)){
			// Invalid input shows the message directly and no request is sent.
			showRedeemError(R.string.redeem_empty);
		}
		else{
			
			progressDialog		 = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.processing_please_wait), true);

			// Cancels any request still running before starting another, so only the newest
			// submission is kept.
			if(this.wsFuture != null){
				wsFuture.cancel(true);
			}
			
			// send request to web service

			double latitude = 0;
			// Without a fix the request goes out with 0 for both coordinates.
			double longitude = 0;
			
			if(location != null){
			    latitude = location.getLatitude();
			    longitude = location.getLongitude();
			}
			
			try{
				final RedeemTask redeemTask =
						new RedeemTask(this,"104",this.couponId,
								Login.getUniqueID(Utility.getSharedPreferences(getActivity())),redeemCode,
								latitude,longitude,redeemer,"");
				// The executor runs the task on its single worker thread, off the UI thread.
				wsFuture = wsExecutor.submit(redeemTask);
			}
			catch (RejectedExecutionException e) {
				// Submit fails this way once onStop has shut the executor down.
				Log.d("TGExpress", "RejectedExecutionException", e);
			}		
			
		}
	}

	private void showRedeemSuccess(){
		
		tvRedeemResult.setText(R.string.redeem_success);
	}
	
	private void showRedeemError(String msg){
			
			tvRedeemResult.setText(msg);
	}
	
	private void showRedeemError(int stringId){
			
			showRedeemError(getResources().getString(stringId));
	}

	/**
	 * Callback from the task: dismisses the progress dialog and shows the generic error text on
	 * the Handler's thread.
	 */
	@Override
	public void showRedeemError() {
		
		guiThread.post(new Runnable(){
			
			public void run(){
				
				progressDialog.dismiss();					
                showRedeemError(R.string.redeem_error);
			}
			
		});
		
		
	}

	/**
	 * Callback from the task: on success it shows the success text and pops the fragment;
	 * otherwise it shows the server's message.
	 */
	@Override
	public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {

		guiThread.post(new Runnable(){
			
			public void run(){
				
				progressDialog.dismiss();					
				RedeemFragment.this.isRedeemed = isRedeemed;   
                if(isRedeemed){
                	showRedeemSuccess();
                	mActivity.popFragments(0);
                }
				else
                	showRedeemError(redeemMsg);
			}
			
		});
		
	}	
    
}
