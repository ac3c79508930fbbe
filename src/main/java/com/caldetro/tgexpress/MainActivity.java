/*
 * Start screen that sets up push messaging, wires the guest and privacy buttons, and runs
 * web-service tasks on one background thread. onCreate loads fonts and the layout, finds the
 * buttons, then calls initUI, which creates the Handler and executor, and newInvokeGCM, which
 * registers the device and a receiver that shows pushed messages as alert dialogs. The public
 * callbacks showLoginError and setWSDBUpdateResponse post their work to guiThread, so they can be
 * called from a worker thread. onDestroy stops the executor and unregisters the receiver.
 */
package com.caldetro.tgexpress;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.innovattic.font.TypefaceManager;
import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.datasource.WSDBUpdateDataSource;
import com.caldetro.tgexpress.model.ConfirmInfo;
import com.caldetro.tgexpress.model.OrderInfo;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.validator.LimitMinLengthValidator;
import com.caldetro.tgexpress.webservice.LoginTask;
import com.caldetro.tgexpress.webservice.WSDBUpdateTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

@SuppressLint("NewApi") public class MainActivity extends FragmentActivity {
	/**
	 * Created in initUI on the main thread, so Runnables posted here run on that thread and may
	 * touch views and the database helpers.
	 */
	private Handler guiThread;
	private Button guestButton;
    private Button privacyButton;
    private ProgressDialog progressDialog;
    private LinearLayout mainLayout;
    private TextView blankText;
    
    /**
     * Non-null only while the app-server registration task runs; onPostExecute sets it back to
     * null.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Read in newInvokeGCM and compared with the empty string to decide whether GCM registration
	 * is needed; the same static value is passed to LoginTask.
	 */
	public static String regId;
	
	/**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the extras bundle that CommonUtilities.displayMessage sets, and shows its
            // string as the dialog body.
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            displayPushAlert("Message",newMessage);
        }
    };
	
	/**
	 * One worker thread, so web-service tasks run one at a time; wsFuture keeps the latest so a
	 * new request can cancel it.
	 */
	private ExecutorService wsExecutor;
    private Future<?> wsFuture;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		
 		getWindow().setFlags(
 				WindowManager.LayoutParams.FLAG_FULLSCREEN,
 				WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		
        TypefaceManager.initialize(this, R.xml.fonts);
		setContentView(R.layout.main);
					
		new LimitMinLengthValidator("Please enter password at least 8 character").setMinLength(8);
		
		guestButton 	= (Button) findViewById(R.id.guest);
		privacyButton 	= (Button) findViewById(R.id.privacy);
	
		initUI();
		
		newInvokeGCM();
		
		// Joins the six-digit yyMMdd form of today's date, the literal 104 and 000 with hyphens,
		// and only logs the result.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String strDate = sdf.format(calendar.getTime());
		String receiptNo = String.format("Receipt no:%s-%s-000", strDate, "104");
		Log.i("TGExpress", "ReceiptNo = " + receiptNo);
    }
    
    /**
     * Three outcomes: with no stored id, GCMRegistrar.register starts registration; with an id the
     * app server has not recorded, a background task sends it there; with both done, nothing more
     * happens.
     */
    private void newInvokeGCM() { 
    	checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
    	checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
    	        
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
 
        // Make sure the manifest permissions was properly set 
        GCMRegistrar.checkManifest(this);    
 
        // Register custom Broadcast receiver to show messages on activity
        registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
 
        // Get GCM registration id
        regId = GCMRegistrar.getRegistrationId(this);
 
        // Check if regid already presents
        if (regId.equals("")) {
            // Registration is not present, register now with GCM   
        	GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        }
        else if (!GCMRegistrar.isRegisteredOnServer(this)) {
            // Device is already registered on GCM, check server.
            final MainActivity activity = this;
            // activity is kept in a final local because inside this anonymous AsyncTask the word
            // this means the task, not the activity.
            mRegisterTask = new AsyncTask<Void, Void, Void>() {
                 
                @Override
                protected Void doInBackground(Void... params) {
                     
                    // Register on our server
                    boolean register = ServerUtilities.register(activity, regId);
                     
                    // At this point all attempts to register with the app
                    // server failed, so we need to unregister the device
                    // from GCM - the app will try to register again when
                    // it is restarted.
                    if (!register) {
                        GCMRegistrar.unregister(activity);
                    }
                     
                    return null;
                }
 
                protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                }
 
            };
            // The three null arguments are the Void parameters, which doInBackground ignores.
            mRegisterTask.execute(null, null, null);
        }
    }
    
    /**
     * Throws if a required configuration value is missing.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
    
    /**
     * The OK button has a null listener, so pressing it only dismisses the dialog.
     */
    private void displayPushAlert(String title, String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title)
    	       .setMessage(message)
    	       .setNegativeButton("OK", null)
    	       .show();
    }
        
    /**
     * Must run after guestButton and privacyButton are looked up in onCreate; it also builds the
     * Handler and executor that login and getWSDBUpdate depend on.
     */
    private void initUI() {
	    guiThread 	= new Handler();
	    wsExecutor = Executors.newSingleThreadExecutor();
	        
	    // Guest button click
	    guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guest path opens the home screen directly, without a web-service call.
				guestLoginSuccess();
			}
	        	
	    });
	   
	    // Privacy button click
	    privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacy();
			}
	        	
	    });
	}

	private void openPrivacy() {
		Intent privacyPage = new Intent(MainActivity.this, PrivacyActivity.class);
    	startActivity(privacyPage);
	}
	
	/**
	 * Invoking login web service
	 * */
	private void login(Boolean isRegistered) {
		// Cancels any request still running, with interruption, before submitting, so only the
		// newest call keeps the single worker busy.
		if (wsFuture != null)
			wsFuture.cancel(true);
		
		try {
			LoginTask task = new LoginTask(
											MainActivity.this,
											"104",
											"guest@example.com",
											"PASSWORD_PLACEHOLDER",
											isRegistered,
											regId
										);
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}
	

	
	/**
	 * If guest click success
	 * */
	private void guestLoginSuccess() {
		openHome();
	}
	
	private void displayLongToast(String msg) {
		Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
	}
	
	
	private void showLoginError(int message) {
		Toast.makeText(MainActivity.this, getResources().getText(message), Toast.LENGTH_LONG).show();
	}
	/**
	 * The public form posts to guiThread, so a worker thread may call it; the private int form
	 * shows a string resource as a long toast.
	 */
	public void showLoginError() {
		guiThread.post(new Runnable() {
			public void run() {
				progressDialog.dismiss();
		    	showLoginError(R.string.no_internet);
			}
		});
	}
	
	public void onDestroy() {
		// shutdownNow interrupts a running task and drops queued ones; the receiver added in
		// newInvokeGCM is unregistered before super.onDestroy.
		wsExecutor.shutdownNow();
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}
	
	private void openHome() {
		// Clears saved ConfirmInfo and OrderInfo from the shared preferences before the tab
		// activity opens, so a guest session starts without stored confirmation or order data.
		ConfirmInfo.clearSharedPreferences(Utility.getSharedPreferences(MainActivity.this));
		OrderInfo.clearSharedPreferences(Utility.getSharedPreferences(MainActivity.this));
		
		Intent intent = new Intent(MainActivity.this, AppMainTabActivity.class);
	    startActivity(intent);
	}
	
	/**
	 * Get WSDBUpdate
	 * */
	private void getWSDBUpdate() {
		// Same cancel-then-submit pattern as login; the task gets the timestamp last saved in
		// WSDBUpdateDataSource.
		if (wsFuture != null)
			wsFuture.cancel(true);
		
		try {
			// get saved ts
			String tsUpdate = WSDBUpdateDataSource.defaultWSDBUpdate(getApplicationContext()).getDBTimeStamp();
			
			WSDBUpdateTask task = new WSDBUpdateTask(
											MainActivity.this,
											"104",
											tsUpdate
										);
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}
	

	/**
	 * Get No Data
	 * */
	public void getNoData() {
	}
	
	/**
	 * Set WSDBUpdate Response
	 * */
	public void setWSDBUpdateResponse(
				final JSONArray menus,
				final JSONArray menuItems,
				final JSONArray optionGroups,
				final JSONArray options,
				final JSONArray itemOptionPrices,
				final JSONArray businessHour,
				final JSONArray charges,
				final JSONArray settings,
				final String newTimeStamp
			) {
		
		// Runs on the main thread; the arrays are inserted before the new timestamp is saved, so
		// the stored timestamp only advances after insertWSDBUpdate returns.
		guiThread.post(new Runnable() {
			public void run() {
				// insert each menu and timeStamp
				WSDBUpdateDataSource.defaultWSDBUpdate(getApplicationContext()).insertWSDBUpdate(menus, menuItems, optionGroups, options, itemOptionPrices, businessHour, charges, settings);
				WSDBUpdateDataSource.defaultWSDBUpdate(getApplicationContext()).setDBTimeStamp(newTimeStamp);
				
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
				// newTimeStamp must be eight digits in yyyyMMdd order, or parseDateTime throws
				// IllegalArgumentException; it is then shown again in MM/dd/yyyy order.
				DateTime newTimeStampDate = fmt.parseDateTime(newTimeStamp);
				fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
				
				String newTimeString = newTimeStampDate.toString(fmt);
				String message = "Data Updated! - Last update : " + newTimeString;
				displayLongToast(message);
			}
		});
	}
}
