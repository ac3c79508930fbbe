/*
 * Collects the billing and delivery details and the delivery time for an order, checks them, sends
 * the order on to payment, and stores it and shows its summary when done receives an order number.
 * Billing fields are prefilled from shared preferences, and delivery fields mirror them while the
 * same-as-billing toggle is on. The ASAP/advance radio group opens a date picker and then a time
 * picker, and both write the shared deliveryCalendar field directly. The payment menu item
 * validates the form and hands the delivery address to MapUtility on a single-thread executor; its
 * distance callback checks the delivery radius and business hours before checkout builds the
 * payment screen's arguments. The done, redeem and error callbacks post their UI work to a Handler
 * made in onStart, and when the order carries a coupon a RedeemTask runs before the order row and
 * item rows are written through the content provider.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.andreabaccega.widget.FormEditText;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.model.ConfirmInfo;
import com.caldetro.tgexpress.model.IGetDistanceble;
import com.caldetro.tgexpress.model.IRedeemable;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderInfo;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.model.PersonalInfo;
import com.caldetro.tgexpress.util.DBUtility;
import com.caldetro.tgexpress.util.MapUtility;
import com.caldetro.tgexpress.util.SegmentedRadioGroup;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.RedeemTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Acts as the card type loader callback, the listener of the ASAP/advance group, and the receiver
 * of distance and redeem results through IGetDistanceble and IRedeemable.
 */
public class OrderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener, 
IRedeemable, IGetDistanceble {

	/**
	 * Shared by the distance check and the redeem step; the callbacks that end either one dismiss
	 * whichever dialog is held here at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by done before any redeem runs, then read by showRedeemSuccess to store the order and
	 * show its summary.
	 */
	private String realOrderNo;

	private EditText addressHint;
	/**
	 * 1 for delivery and 0 for pickup, copied from the order in onStart; it decides whether
	 * delivery fields are shown and checked and whether the distance limit applies.
	 */
	private int isDelivery;
	private ToggleButton sameAsBillingToggle;
	private TextView deliveryText;
	private TextView sameAsBillingText;
	private EditText[] bDetails = new EditText[9];
	private EditText[] dDetails = new EditText[9];
	private SegmentedRadioGroup segmentASAPOrAdvance;
	private TextView deliveryTime;

	/**
	 * Formats for the stored order row; for an advance order at 18:30, timeFormat gives 18:30:00.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Aliases the SQLite rowid as _id, the column name Android cursor adapters expect.
	 */
	protected static final String[] CARD_TYPE_PROJECTION = new String[] {
		"rowid _id", "i_card_type_id", "c_card_name"
	};

	/**
	 * Null until the date picker sets a day. The picker fragments read and write it directly, and
	 * every non-ASAP path formats it, so it has to be set whenever Advance is chosen.
	 */
	private Calendar deliveryCalendar;

	/**
	 * Keys for the delivery choice and the calendar in the saved instance state.
	 */
	private static final String DELIVERY_TYPE = "deliveryType";
	private static final String DELIVERY_CALENDAR = "deliveryCalendar";
	/**
	 * Public keys under which callers pass the order and the cash-tip flag in this fragment's
	 * arguments.
	 */
	public static final String KEY_ORDER = "com.caldetro.tgexpress.order";
	public static final String KEY_IS_TIP_CASH = "com.caldetro.tgexpress.isTipCash";
	public static final String KEY_IS_DELIVERY = "com.caldetro.tgexpress.is_delivered";

	private Order order;
	private OrderInfo orderInfo;
	/**
	 * Created in onStart on the main thread, so work the result callbacks post to it runs where
	 * views and dialogs may be touched.
	 */
	private Handler guiThread;
	/**
	 * One worker thread, so the distance lookup and the redeem task run one at a time; wsFuture
	 * holds the latest submission, which lets redeem cancel it.
	 */
	private ExecutorService wsExecutor;
	private Future<?> wsFuture;

	/**
	 * Latest fix from the listener, or the last known one at start; redeem sends 0.0, 0.0 while it
	 * is null.
	 */
	private Location location;
	private String bestProvider;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Read from the arguments and passed on unchanged to the payment screen.
	 */
	private boolean isTipCash;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {

		// Without this, the fragment's menu callbacks, and so the payment action, would not run.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.order, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle("Order Info");

		Bundle value = getArguments();
		// The order has to be in the arguments under KEY_ORDER; the rest of the class compares its
		// delivery flag with 0 and 1.
		order = value.getParcelable(KEY_ORDER);
		isDelivery = order.getIsDelivery();
		isTipCash = value.getBoolean(KEY_IS_TIP_CASH);

		// Views are looked up before initViews and before setDeliveryTime, because both
		// dereference them.
		findViews();
		initViews();
		initDeliveryTimeView();
		// When Advance is checked and a calendar already exists, for example one restored in
		// onActivityCreated, the chosen time is shown again.
		if (isAsap() != 1 && deliveryCalendar != null) {
			setDeliveryTime();
		}

		// Destroying the loader first makes every start run a fresh card type query instead of
		// reusing the previous loader's cursor.
		getActivity().getSupportLoaderManager().destroyLoader(0);
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
	
		guiThread = new Handler();
		// A new executor is made on each start; confirmCheckout and redeem submit their tasks to
		// it.
		wsExecutor = Executors.newSingleThreadExecutor();

		initLocationManager();	
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the billing fields on every pause, so initViews can prefill them the next time.
		PersonalInfo.saveViews(Utility.getSharedPreferences(getActivity()), bDetails);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart asks for location updates again.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	private void findViews() {
		addressHint = (EditText)getView().findViewById(R.id.address_hint);

		bDetails[0] = (EditText)getView().findViewById(R.id.b_first_name);
		bDetails[1] = (EditText)getView().findViewById(R.id.b_last_name);
		bDetails[2] = (EditText)getView().findViewById(R.id.b_address_1);
		bDetails[3] = (EditText)getView().findViewById(R.id.b_address_2);
		bDetails[4] = (EditText)getView().findViewById(R.id.b_city);
		bDetails[5] = (EditText)getView().findViewById(R.id.b_state);
		bDetails[6] = (EditText)getView().findViewById(R.id.b_zip_code);
		bDetails[7] = (EditText)getView().findViewById(R.id.b_telephone_no);
		bDetails[8] = (EditText)getView().findViewById(R.id.b_email);

		deliveryText = (TextView)getView().findViewById(R.id.delivery_details_txt);
		sameAsBillingText = (TextView)getView().findViewById(R.id.same_as_billing_txt);
		sameAsBillingToggle = (ToggleButton)getView().findViewById(R.id.same_as_billing);

		dDetails[0] = (EditText)getView().findViewById(R.id.d_first_name);
		dDetails[1] = (EditText)getView().findViewById(R.id.d_last_name);
		dDetails[2] = (EditText)getView().findViewById(R.id.d_address_1);
		dDetails[3] = (EditText)getView().findViewById(R.id.d_address_2);
		dDetails[4] = (EditText)getView().findViewById(R.id.d_city);
		dDetails[5] = (EditText)getView().findViewById(R.id.d_state);
		dDetails[6] = (EditText)getView().findViewById(R.id.d_zip_code);
		dDetails[7] = (EditText)getView().findViewById(R.id.d_telephone_no);
		dDetails[8] = (EditText)getView().findViewById(R.id.d_email);
		
		// Loaded once and applied to the state, zip, telephone and email fields of both forms.
		Typeface openSansTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
		bDetails[5].setTypeface(openSansTF);
		bDetails[6].setTypeface(openSansTF);
		bDetails[7].setTypeface(openSansTF);
		bDetails[8].setTypeface(openSansTF);
		dDetails[5].setTypeface(openSansTF);
		dDetails[6].setTypeface(openSansTF);
		dDetails[7].setTypeface(openSansTF);
		dDetails[8].setTypeface(openSansTF);

		// Enter or the IME Done action moves focus from zip to telephone; returning false also
		// leaves the event to the default handling.
		bDetails[6].setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_DONE) {
					bDetails[7].requestFocus();
				}

				return false;
			}
		});

		// The same chain, from telephone to email.
		bDetails[7].setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_DONE) {
					bDetails[8].requestFocus();
				}

				return false;
			}
		});

		// The same chain for the delivery form, from zip to telephone.
		dDetails[6].setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_DONE) {
					dDetails[7].requestFocus();
				}

				return false;
			}
		});

		// The delivery form again, from telephone to email.
		dDetails[7].setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| actionId == EditorInfo.IME_ACTION_DONE) {
					dDetails[8].requestFocus();
				}

				return false;
			}
		});
	}

	private void initViews() {
		// Billing fields come from shared preferences written by onPause or checkout.
		setViewsFromPrefs(Utility.getSharedPreferences(getActivity()));

		// Pickup hides the delivery heading and toggle, so the toggle stays checked and the
		// delivery fields keep mirroring billing.
		if (isDelivery == 0) {
			deliveryText.setVisibility(View.GONE);
			sameAsBillingText.setVisibility(View.GONE);
			sameAsBillingToggle.setVisibility(View.GONE);
		}

		// Delivery fields start as a hidden copy of billing. The toggle is checked before its
		// listener is attached, so this setup does not trigger validation.
		copyBillingToDeliveryViews();
		hideOrShowDeliveryViews(View.GONE);
		sameAsBillingToggle.setChecked(true);

		sameAsBillingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Either way the delivery fields are refreshed from billing, so unchecking opens a
				// prefilled form to edit. With billing incomplete the toggle is forced back on,
				// which keeps the delivery fields hidden.
				if (isBillingTextValidated()) {
					copyBillingToDeliveryViews();

					if (isChecked) {
						hideOrShowDeliveryViews(View.GONE);
					} else {
						hideOrShowDeliveryViews(View.VISIBLE);
					}
				} else {
					sameAsBillingToggle.setChecked(true);
				}
			}
		});

		// One listener serves both state fields; it writes into whichever view was clicked.
		StatesListener statesListener = new StatesListener();
		bDetails[5].setOnClickListener(statesListener);
		dDetails[5].setOnClickListener(statesListener);

		// Leaving an email field runs the FormEditText validator, so a bad address is flagged at
		// once; the cast relies on the layout using FormEditText for these fields.
		bDetails[8].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					((FormEditText)bDetails[8]).testValidity();
				}
			}
		});

		dDetails[8].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					((FormEditText)dDetails[8]).testValidity();
				}
			}
		});
	}

	private void initDeliveryTimeView() {
		segmentASAPOrAdvance = (SegmentedRadioGroup)getView().findViewById(R.id.segmentASAPOrAdvance);
		segmentASAPOrAdvance.setFocusableInTouchMode(true);
		segmentASAPOrAdvance.requestFocus();
		// This fragment's onCheckedChanged handles both segments.
		segmentASAPOrAdvance.setOnCheckedChangeListener(this);
		deliveryTime = (TextView)getView().findViewById(R.id.delivery_time);
		// Tapping the shown time reopens the pickers so the time can be changed.
		deliveryTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateAndTimePicker();
			}
		});
		
		RadioButton asapButton = (RadioButton)getView().findViewById(R.id.radioASAP);
		RadioButton advanceButton = (RadioButton)getView().findViewById(R.id.radioAdvance);
		Typeface oswaldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Regular.ttf");
		
		asapButton.setTypeface(oswaldTF);
		advanceButton.setTypeface(oswaldTF);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each switch to Advance opens the pickers. ASAP only hides the time and leaves
		// deliveryCalendar as it was.
		switch (checkedId) {
		case R.id.radioASAP:
				deliveryTime.setVisibility(View.GONE);
				break;
			case R.id.radioAdvance:
				showDateAndTimePicker();
				break;    
			default:
				break;
		}
	}

	private void setViewsFromPrefs(SharedPreferences prefs) {
		PersonalInfo.setViews(prefs, bDetails);
	}

	private void hideOrShowDeliveryViews(int value) {
		// All nine delivery fields always share one visibility.
		for (int i = 0; i < 9; i++) {
			dDetails[i].setVisibility(value);
		}
	}

	private void initLocationManager() {
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		// Empty criteria with enabledOnly set to true pick any enabled provider.
		bestProvider = locationManager.getBestProvider(criteria, true);
		// With every provider off there is no fix to seed or update.
		if (bestProvider == null) {
			return;
		}
		location = locationManager.getLastKnownLocation(bestProvider);

		// Updates arrive at most every 2000 ms and 10 m. The listener is kept in a field so onStop
		// can remove it.
		locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				OrderFragment.this.location = location;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}	
		});
	}

	private void copyBillingToDeliveryViews() {
		// Copies index for index, which relies on both arrays using the same field order.
		for (int i = 0; i < 9; i++) {
			dDetails[i].setText(bDetails[i].getText().toString());
		}
	}

	private void clearDeliveryViews() {
		for (int i = 0; i < 9; i++) {
			dDetails[i].setText("");
			dDetails[i].setEnabled(true);
		}
	}

	private int isAsap() {
		// Returns 1 for ASAP and 0 otherwise, including when no segment is checked (-1).
		return (segmentASAPOrAdvance.getCheckedRadioButtonId() == R.id.radioASAP) ? 1 : 0;
	}

	private boolean isSameAsBilling() {
		return sameAsBillingToggle.isChecked();
	}

	private String getReceiveDetail(EditText b, EditText d) {
		// Picks billing while the toggle is on, and delivery otherwise.
		return (isSameAsBilling()) ? b.getText().toString() : d.getText().toString();
	}

	private String getReceiveDetail(EditText b1, EditText b2, EditText d1, EditText d2) {
		// Joins two fields with one space: 12 Main St and Apt 4 give 12 Main St Apt 4, and an
		// empty second field leaves a trailing space.
		return (isSameAsBilling()) 
				? b1.getText().toString() + " " + b2.getText().toString()
						: d1.getText().toString() + " " + d2.getText().toString();
	}

	private String getReceiveName() {
		return getReceiveDetail(bDetails[0], bDetails[1], dDetails[0], dDetails[1]);
	}

	private String getReceiveTelephoneNo() {
		return getReceiveDetail(bDetails[7], dDetails[7]);
	}

	private String getReceiveType() {
		// A fixed value, also passed into OrderInfo in checkout.
		return "Residential";
	}

	private String getReceiveAddress() {
		return getReceiveDetail(bDetails[2], bDetails[3], dDetails[2], dDetails[3]);
	}

	private String getReceiveZipCode() {
		return getReceiveDetail(bDetails[6], dDetails[6]);
	}

	private String getReceiveEmail() {
		return getReceiveDetail(bDetails[8], dDetails[8]);
	}

	private void showDateAndTimePicker() {
		// With no time chosen yet, the time view shows a prompt in the error colour.
		if (deliveryCalendar == null) {
			deliveryTime.setText("Click here to specify delivery time!");
			deliveryTime.setTextColor(getResources().getColor(R.color.error));
		}

		DialogFragment newFragment = new DatePickerFragment();
		// The target fragment lets the static picker reach deliveryCalendar and lets the framework
		// restore that link after re-creation.
		newFragment.setTargetFragment(this, 0);
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.order, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_back:
				mActivity.popFragments();
				break;
			case R.id.menu_payment:
				confirmCheckout();
				break;
			default:
				break;
		}
		// Both handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	private void gotoPaymentFragment() {
		PaymentFragment paymentFragment = new PaymentFragment();
		Bundle args = new Bundle();

		// orderInfo has to be built already; checkout does that before calling here.
		args.putParcelable(OrderFragment.KEY_ORDER, order);
		args.putParcelable("com.caldetro.tgexpress.orderInfo", orderInfo);		

		// Both field sets are sent whole, along with the isSameAsBilling flag.
		PersonalInfo billingInfo = new PersonalInfo(bDetails);
		PersonalInfo deliveryInfo = new PersonalInfo(dDetails);

		args.putParcelable("com.caldetro.tgexpress.billingInfo", billingInfo);
		args.putParcelable("com.caldetro.tgexpress.deliveryInfo", deliveryInfo);
		args.putBoolean("com.caldetro.tgexpress.isTipCash", isTipCash);
		args.putBoolean("com.caldetro.tgexpress.isSameAsBilling", isSameAsBilling());

		paymentFragment.setArguments(args);
		mActivity.pushFragments("Menu", paymentFragment, true, true);
	}

	/**
	 * Writes the order header row through the content provider. Receiver fields come from billing
	 * or delivery according to the toggle, and card fields are left blank.
	 */
	private void insertOrderMain(String now, String orderNo) {
		ContentValues values = new ContentValues();

		values.put("c_order_no", orderNo);
		values.put("i_customer_id", 0);
		values.put("i_restaurant_id", "104");
		values.put("d_order_date", now);
		values.put("n_sub_total", order.getSubTotal());
		values.put("n_tax_percent", order.getTaxPercent());
		values.put("n_tax_amt", order.getTaxAmt());
		values.put("n_tip_percent", 0);
		values.put("n_tip_amt", 0);
		values.put("n_charge_amt", order.getTotalCharge());
		values.put("n_customer_total", order.getTotal());
		values.put("n_service_percent", 0);
		values.put("n_service_amt", 0);
		values.put("n_transaction_fee", 0);
		values.put("n_restaurant_total", order.getTotal());
		values.put("b_is_delivered", isDelivery);
		// ASAP orders take the order time; any other choice needs deliveryCalendar to be set.
		values.put("d_delivery_date",
				(isAsap() == 1) ? now : dateTimeFormat.format(deliveryCalendar.getTime()));
		values.put("b_is_faxed", 0);
		values.put("i_card_type_id", 0);
		values.put("c_card_no", "");
		values.put("c_card_verify_no", "");
		values.put("c_card_expired_month", "");
		values.put("c_card_expired_year", "");
		values.put("c_card_holder_name", "");
		values.put("b_is_card_completed", 0);
		values.put("c_receipt_no", "RecvNo");
		// ASAP stores Today and ASAP; an advance order at 18:30 stores its yyyy-MM-dd date and
		// 18:30:00.
		values.put("c_rcv_del_date",
				(isAsap() == 1) ? "Today" : dateFormat.format(deliveryCalendar.getTime()));
		values.put("c_rcv_del_time", 
				(isAsap() == 1) ? "ASAP" : timeFormat.format(deliveryCalendar.getTime()));
		values.put("c_rcv_name", getReceiveName());
		values.put("c_rcv_tel", getReceiveTelephoneNo());
		values.put("c_rcv_type", getReceiveType());
		values.put("c_rcv_addr", getReceiveAddress());
		values.put("c_rcv_suite", "0");
		values.put("c_rcv_zip", getReceiveZipCode());
		values.put("c_rcv_comment", addressHint.getText().toString());
		values.put("c_rcv_email", getReceiveEmail());
		values.put("c_input_type", "A");
		values.put("c_unique_id", "0");
		values.put("n_tip_amt", order.getTipAmt());
		values.put("CouponID", order.getCouponId());

		getActivity().getContentResolver().insert(RestaurantContentProvider.ORDER_MAIN_URI, values);
	}

	/**
	 * Inserts nothing. Each item row already exists and is updated by its id with this order
	 * number and a 1-based sequence, so three items get 1, 2 and 3.
	 */
	private void insertOrderItems(String orderNo) {
		ContentResolver resolver = getActivity().getContentResolver();
	
		for (int i = 0; i < order.size(); i++) {
			OrderItem oi = order.getItem(i);

			ContentValues values = new ContentValues();			
			values.put("c_order_no", orderNo);
			values.put("i_seq", i + 1);

			Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi.getId());
			resolver.update(uri, values, null, null);
		}		
	}

	private boolean isBillingTextValidated() {
		return !(
			isEditTextEmpty(bDetails[0], "First Name") ||
        	isEditTextEmpty(bDetails[1], "Last Name") ||
        	isEditTextEmpty(bDetails[2], "Address1") ||
        	isEditTextEmpty(bDetails[4], "City") ||
            isEditTextEmpty(bDetails[5], "State") ||
            isEditTextEmpty(bDetails[6], "Zipcode") ||
            isEditTextEmpty(bDetails[7], "Telephone No.") ||
            isEditTextEmpty(bDetails[8], "Email")
        );
	}

	/**
	 * Adds format checks for telephone and email and, for delivery, the same checks on the
	 * delivery fields. confirmCheckout copies billing into them first while the toggle is on, so
	 * both sets then pass or fail alike.
	 */
	private boolean isAllEditTextValidated() {
		return !(
			isEditTextEmpty(bDetails[0], "First Name") ||
        	isEditTextEmpty(bDetails[1], "Last Name") ||
        	isEditTextEmpty(bDetails[2], "Address1") ||
        	isEditTextEmpty(bDetails[4], "City") ||
            isEditTextEmpty(bDetails[5], "State") ||
            isEditTextEmpty(bDetails[6], "Zipcode") ||
            isEditTextEmpty(bDetails[7], "Phone No.") ||
            !isValidatePhoneNo(bDetails[7]) ||
            isEditTextEmpty(bDetails[8], "Email") ||
            !isValidatedEmailString(bDetails[8]) ||

            (isDelivery == 1 &&
	            (isEditTextEmpty(dDetails[0], "First Name") ||
	            isEditTextEmpty(dDetails[1], "Last Name") ||
	            isEditTextEmpty(dDetails[2], "Address1") ||
	            isEditTextEmpty(dDetails[4], "City") ||
	            isEditTextEmpty(dDetails[5], "State") ||
	            isEditTextEmpty(dDetails[6], "Zipcode") ||
	            isEditTextEmpty(dDetails[7], "Phone No.") ||
	            !isValidatePhoneNo(dDetails[7]) ||
	            isEditTextEmpty(dDetails[8], "Email") ||
	            !isValidatedEmailString(dDetails[8]))
			)
        );
	}

	private boolean isEditTextEmpty(EditText editText, String name) {
        boolean result = true;
        // Whitespace-only text counts as empty. The method returns true when the field is empty,
        // after showing the message and focusing the field.
        if (editText.getText().toString().trim().isEmpty()) {
        	String message = String.format("Please enter your %s", name);

            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
        }
        else {
            result = false;
        }

        return result;
	}

	private boolean isValidatePhoneNo(EditText editText) {
		boolean result = false;
		String phoneNo = editText.getText().toString().trim();

		// Requires three digits, a dash, three digits, a dash and four digits, with a first digit
		// from 2 to 9: 310-555-0123 passes, while 110-555-0123 and 3105550123 fail.
		Pattern pattern = Pattern.compile("^[2-9]\\d{2}-\\d{3}-\\d{4}$");
		Matcher matcher = pattern.matcher(phoneNo);
		if (matcher.matches()) {
			result = true;
		}
		else {
			String message = String.format("Telephone No. format is incorrect.(Ex. 310-555-0123)");

            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
		}

		return result;
	}

	private boolean isValidatedEmailString(EditText editText) {
		boolean result = false;
		String email = editText.getText().toString().trim();

		Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches()) {
			result = true;
		}
		else {
			String message = String.format("Email is incorrect format, please try it again.");

            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
		}

		return result;
	}

	private void confirmCheckout() {
		// Refreshes the delivery fields from billing so that validation and the delivery address
		// see the latest billing text.
		if (sameAsBillingToggle.isChecked()) {
			copyBillingToDeliveryViews();
		}

		if (isAllEditTextValidated()) {
			// When MapUtility reports it cannot get the current location, its GPS settings alert
			// is shown instead and nothing is submitted.
			if (!MapUtility.defaultUtility().canGetCurrentLocation()) {
				MapUtility.defaultUtility().showSettingGPSAlert();
			} else { 
				// A cancelable dialog; each branch of setDistanceForDeliveryResponse dismisses it.
				progressDialog = ProgressDialog.show(
						getActivity(), "", getResources().getString(R.string.processing_please_wait), true, true);

				try {
					String google_maps_key = getResources().getString(R.string.google_maps_key);
					// This fragment is given as the callback, together with the address from
					// getDeliveyAddress and the Maps key; the MapUtility singleton itself is then
					// run as the executor task.
					MapUtility.defaultUtility().setDistancebleWhenDelivery(this,
							getActivity(),
							getDeliveyAddress(),
							google_maps_key);
					wsFuture = wsExecutor.submit(MapUtility.defaultUtility());
				} catch (RejectedExecutionException e) {
					Log.d("TGExpress", "RejectedExecutionException", e);
				}
			}
		}
	}

	private String getDeliveyAddress() {
		return String.format("%s %s", dDetails[2].getText().toString(), dDetails[6].getText().toString());
	}

	private void checkout() {
		// For an advance order at 18:30 the time string becomes 6:30 PM, and the date string
		// carries the time as well; ASAP leaves both as ASAP.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy, h:mm a");
		SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");

		String receiveDate = "ASAP";
		String receiveTime = "ASAP";

		if (isAsap() != 1) {
			receiveDate = dateFormatter.format(deliveryCalendar.getTime());
			receiveTime = timeFormatter.format(deliveryCalendar.getTime());
		}
		
		String emailFromBilling = bDetails[8].getText().toString(); 
		// The billing email is handed to Login for the unique id, which redeem later reads from
		// the same preferences.
		Login.setSharedPreferencesForUniqueID(
				Utility.getSharedPreferences(getActivity()), emailFromBilling);

		orderInfo = new OrderInfo(
				receiveDate,
				receiveTime,
				getReceiveType(),
				addressHint.getText().toString());

		// Billing is saved here only for a logged-in user; onPause saves it in every case.
		if (Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
			PersonalInfo.saveViews(Utility.getSharedPreferences(getActivity()), bDetails);
		}

		gotoPaymentFragment();
	}

	/**
	 * Receives the order number and posts all UI work to the main thread. The fixed number
	 * compared below is treated as a server failure, a coupon id of 0 skips redeeming, and any
	 * other coupon is redeemed before the order is stored.
	 */
	public void done(final String orderNo) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				// Kept for showRedeemSuccess, which may run later from setRedeemResponse.
				realOrderNo = orderNo;

				if (orderNo.equals("000000-0000-000")) {
					Utility.messageBox(
							"Response", 
							"There is an issue from server side, please try again later", 
							getActivity());
				} else {
					if (order.getCouponId() == 0) {
						showRedeemSuccess();
					} else {
						redeem(orderNo);
					}
				}
			}
		});
	}

	public void showOrderError() {
		// Posted, so the dialog dismissal and the toast run on the main thread.
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.order_error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Calendar is Serializable, so the chosen time survives a restart; a null calendar is
		// stored as null.
		outState.putInt(DELIVERY_TYPE, isAsap());
		outState.putSerializable(DELIVERY_CALENDAR, deliveryCalendar);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// onStart shows it again once the delivery time views are found.
			deliveryCalendar = (Calendar)savedInstanceState.getSerializable(DELIVERY_CALENDAR);
		}
	}

	private void setDeliveryTime() {
		// Display format: 18:30 shows as 6:30 PM after the month abbreviation and day.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a");
		deliveryTime.setText(sdf.format(deliveryCalendar.getTime()));
		deliveryTime.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens a list of the us_states array and writes the picked entry into the clicked field.
	 */
	private class StatesListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.states);
			builder.setItems(R.array.us_states, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					String state = getResources().getStringArray(R.array.us_states)[i];
					((EditText)v).setText(state);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Static, so that the framework can create it again after a restart. The order form is its
	 * target fragment.
	 */
	public static class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

		/**
		 * Lets only the first onDateSet for each created dialog open the time picker; any repeat
		 * call for the same dialog is ignored.
		 */
		private boolean firstTime = true;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			firstTime = true;
			// The target has to be an OrderFragment. The picker starts at the chosen date when
			// there is one, and at today otherwise.
			Calendar deliveryCalendar = ((OrderFragment) getTargetFragment()).deliveryCalendar;

			final Calendar calendar;

			if (deliveryCalendar != null) {
				calendar = deliveryCalendar;
			} else {
				calendar = Calendar.getInstance();
			}

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
			// Set to one second before now, so today stays selectable and past days do not.
			datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

			return datePicker;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (firstTime) {
				OrderFragment form = (OrderFragment) getTargetFragment();
				if (form.deliveryCalendar == null) {
					// Created on the first pick; set(year, month, day) keeps the current hour and
					// minute until the time picker changes them.
					form.deliveryCalendar = Calendar.getInstance();
				}

				form.deliveryCalendar.set(year, month, day);

				// Chained through the same target so that onTimeSet finds the calendar.
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.setTargetFragment(form, 0);
				newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");

				firstTime = false;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelled before any time was chosen: the order goes back to ASAP, so an advance
			// order always has its delivery time.
			OrderFragment form = (OrderFragment) getTargetFragment();
			// Checking ASAP fires onCheckedChanged, which hides the time view.
			if (form.deliveryCalendar == null) {
				((RadioButton)form.segmentASAPOrAdvance.findViewById(R.id.radioASAP)).setChecked(true);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Runs on every start, including when the framework re-creates the picker.
			closeWithoutForm(this);
		}
	}

	/**
	 * After a restart the tabs start over on Home, so a picker created again for an order form
	 * that is no longer shown closes.
	 */
	private static void closeWithoutForm(DialogFragment picker) {
		if (!picker.getTargetFragment().isAdded()) {
			picker.dismiss();
		}
	}

	/**
	 * Static, so that the framework can create it again after a restart. The order form is its
	 * target fragment.
	 */
	public static class TimePickerFragment extends DialogFragment
		implements TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens at the chosen hour and minute, or at the current time, in the device's 12- or
			// 24-hour style.
			Calendar deliveryCalendar = ((OrderFragment) getTargetFragment()).deliveryCalendar;
			final Calendar calendar;

			if (deliveryCalendar != null) {
				calendar = deliveryCalendar;
			} else {
				calendar = Calendar.getInstance();
			}

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			OrderFragment form = (OrderFragment) getTargetFragment();
			// deliveryCalendar is non-null here because onDateSet created it before showing this
			// picker; setting only hour and minute keeps the picked day.
			form.deliveryCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			form.deliveryCalendar.set(Calendar.MINUTE, minute);
			form.setDeliveryTime();
		}

		@Override
		public void onStart() {
			super.onStart();
			closeWithoutForm(this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads active card types only, ordered by id.
		return new CursorLoader(getActivity(),
				RestaurantContentProvider.CARD_TYPE_URI, CARD_TYPE_PROJECTION, "b_active = 1",
				null, "i_card_type_id ASC");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The list starts with the none string, followed by one card name per row in query order.
		int  c_card_name_idx = data.getColumnIndex("c_card_name");

		ArrayList<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.none));

		while (data.moveToNext()) {
			list.add(data.getString(c_card_name_idx));
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	/*************************Redeem Part*****************************/
	private void redeem(String orderNo) {
		String redeemer = "In App";
		String redeemCode="In App";
		// This four-argument overload makes a dialog the user cannot cancel.
		progressDialog = ProgressDialog.show(getActivity(),
				"", getResources().getString(R.string.processing_please_wait), true);

		if (wsFuture != null)
			wsFuture.cancel(true);

		double latitude = 0.0;
		double longitude = 0.0;

		// With no fix, 0.0 and 0.0 are sent.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		Log.d("TGExpress",
				String.format("Latitude: %f, Longitude: %f", latitude, longitude));

		try {
			RedeemTask redeemTask = new RedeemTask(this,
					"104",
					order.getCouponId(),
					Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
					redeemCode,
					latitude,
					longitude,
					redeemer,
					orderNo);

			wsFuture = wsExecutor.submit(redeemTask);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}		
	}

	private void showRedeemError(String msg) {
		Utility.messageBox("Redeeming Coupon Fail", msg, getActivity());
	}

	private void showRedeemError(int stringId) {
		showRedeemError(getResources().getString(stringId));
	}

	@Override
	public void showRedeemError() {
		// Posted, so the dialog dismissal and the message run on the main thread.
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				progressDialog.dismiss();
				showRedeemError(R.string.redeem_error);
			}
		});
	}

	/**
	 * Needs realOrderNo from done. Writes the header row, tags the item rows, and clears the
	 * stored confirm and order info, then shows a message and pushes the summary with this order
	 * number, time and receiver name.
	 */
	private void showRedeemSuccess() {
		// One time stamp serves both the stored row and the summary.
		String now = dateTimeFormat.format(Calendar.getInstance().getTime());
		insertOrderMain(now, realOrderNo);
		insertOrderItems(realOrderNo);

		ConfirmInfo.clearSharedPreferences(Utility.getSharedPreferences(getActivity()));
		OrderInfo.clearSharedPreferences(Utility.getSharedPreferences(getActivity()));

		SummaryFragment summaryFragment = new SummaryFragment();
		Bundle args = new Bundle();
		args.putString("com.caldetro.tgexpress.order_no", realOrderNo);
		args.putString("com.caldetro.tgexpress.order_time", now);
		args.putString("com.caldetro.tgexpress.order_name", getReceiveName());
		args.putParcelable("com.caldetro.tgexpress.order", order);
		summaryFragment.setArguments(args);
		Utility.messageBox("Response", "Your order has been placed", getActivity());
		mActivity.pushFragments("Menu", summaryFragment, true, true);
	}

	@Override
	public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {		
		// Success stores the order and shows the summary; failure shows the message from the
		// redeem result.
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();

				if (isRedeemed) {
					showRedeemSuccess();
				} else {				
					showRedeemError(redeemMsg);
				}
			}
		});	
	}

	private void showMessageBox(final String title, final String message) {
		// Shows the message through guiThread and dismisses the current progress dialog.
		guiThread.post(new Runnable() {

			@Override
			public void run() {
				Utility.messageBox(title, message, getActivity());
			}
		});

		progressDialog.dismiss();
	}

	@Override
	public void setDistanceForDeliveryResponse(double distancePerMileForDelivery, String returnMessage) {
		// A distance of -1 means the delivery address could not be resolved. Only a delivery needs
		// it; pickup orders go on to the hours check.
		if (isDelivery == 1 && distancePerMileForDelivery == -1) {
			showMessageBox("Sorry for inconvenience",
					"We cannot find out where is your location, can you check if you misspell for your delivery address if so, please correct it and try again");
		} else {
			// The radius comes from the local database. For example, 7.25 miles against a radius
			// of 5.0 gives: It's 7.25 miles and it's over 5.0 miles.
			double deliveryDistance = DBUtility.defaultDB(getActivity()).getDeliveryDistance();

			Log.d("TGExpress", "setDistanceForDeliveryResponse -distancePerMileForDelivery: " + distancePerMileForDelivery +
					"deliveryDistance = " +
					deliveryDistance);

			if (isDelivery == 1 && (distancePerMileForDelivery > deliveryDistance)) {
				showMessageBox("Sorry for inconvenience",
						"It's " + String.format("%.2f", distancePerMileForDelivery) +
						" miles and it's over " + deliveryDistance +
						" miles delivery area radius. Please call the restaurant if they may deliver to your address.");
			} else {
				// Business hours are checked at now for ASAP, or at the chosen delivery time
				// otherwise.
				DateTime orderTime = new DateTime();

				if (isAsap() != 1) {
					orderTime = new DateTime(deliveryCalendar.getTime());
				}

				// The restaurant id string stored with the order, parsed to an int.
				int restaurantId = Integer.valueOf("104");

				String hourMessage = HourDataSource.defaultHour(getActivity()).
						isInBusinessHoursTime(restaurantId, orderTime, 0, isDelivery);

				// An empty result means every item is available; otherwise the returned text is
				// put into the message.
				if (hourMessage.length() > 0) {
					hourMessage = String.format("Item %s is(are) not available at that time, Please try again later", hourMessage);
					showMessageBox("Sorry for inconvenience", hourMessage);
				} else {
					// The dialog is dismissed before checkout, which is posted so it runs on the
					// main thread.
					progressDialog.dismiss();
					guiThread.post(new Runnable() {
						@Override
						public void run() {
							checkout();
						}
					});
				}
			}
		}
	}
}
