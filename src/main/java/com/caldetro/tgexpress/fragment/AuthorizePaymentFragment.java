/*
 * Collects credit card details, validates them, sends the order and payment to a background
 * web-service task, and handles the outcome on the main thread. onStart must run before anything
 * else. It loads the order, order info, billing and delivery details and flags from the arguments,
 * and creates the Handler and the single-thread executor that every later request uses. A
 * successful payment with coupon id 0 records the order through the content provider and opens a
 * summary screen. With any other coupon id, a RedeemTask runs first, and its callbacks choose
 * between that same success path and an error box. progressDialog, wsFuture and realOrderNo are
 * shared across these steps.
 */
package com.caldetro.tgexpress.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldetro.tgexpress.MainActivity;
import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.model.ConfirmInfo;
import com.caldetro.tgexpress.model.IRedeemable;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderInfo;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.model.PaymentInfo;
import com.caldetro.tgexpress.model.PersonalInfo;
import com.caldetro.tgexpress.util.MapUtility;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.PaymentServiceTask;
import com.caldetro.tgexpress.webservice.RedeemTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

@SuppressLint("NewApi")
public class AuthorizePaymentFragment extends BaseFragment implements
		IRedeemable {

	private EditText holderName;
	private EditText cardNo;
	private EditText cvc;
	private EditText mmYY;

	private Order order;
	private OrderInfo orderInfo;
	private PersonalInfo billingInfo;
	private PersonalInfo deliveryInfo;
	/**
	 * isTipCash and isSameAsBilling come from the arguments, and isDelivery is copied from the
	 * order. sendRequest passes isDelivery == 1 to the payment task, and insertOrderMain stores
	 * the raw value as b_is_delivered.
	 */
	private boolean isTipCash;
	private boolean isSameAsBilling;
	private int isDelivery;

	private ProgressDialog progressDialog;

	private Handler guiThread;
	private ExecutorService wsExecutor;
	/**
	 * Holds the most recently submitted task so that the next request can cancel it first. With
	 * one executor thread, tasks run one at a time in submission order.
	 */
	private Future<?> wsFuture;
	/**
	 * SimpleDateFormat is not thread-safe. This instance is read only in showRedeemSuccess, which
	 * runs inside runnables posted to guiThread.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Set in done() and read by showRedeemSuccess, which may run later, after the redeem round
	 * trip.
	 */
	private String realOrderNo;

	// current location
	private Location location;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.authorize_payment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Credit Card");

		Bundle args = getArguments();
		// The caller must supply an arguments bundle with these keys. A null bundle fails at the
		// first getParcelable, and a missing order fails at getIsDelivery.
		order = args.getParcelable("com.caldetro.tgexpress.order");
		orderInfo = args
				.getParcelable("com.caldetro.tgexpress.orderInfo");
		billingInfo = args
				.getParcelable("com.caldetro.tgexpress.billingInfo");
		deliveryInfo = args
				.getParcelable("com.caldetro.tgexpress.deliveryInfo");
		isTipCash = args.getBoolean("com.caldetro.tgexpress.isTipCash");
		isSameAsBilling = args
				.getBoolean("com.caldetro.tgexpress.isSameAsBilling");
		isDelivery = order.getIsDelivery();

		findViews();

		// Handler() binds to the looper of the thread running onStart, the main thread, so work
		// posted from other threads touches views there. A new executor is created on every start.
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
	}

	private void findViews() {
		holderName = (EditText) getView().findViewById(R.id.holder_name);

		cardNo = (EditText) getView().findViewById(R.id.credit_card_no);

		cvc = (EditText) getView().findViewById(R.id.cvc);

		mmYY = (EditText) getView().findViewById(R.id.mm_yy);

		Typeface openSansTF = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/OpenSans-Regular.ttf");

		holderName.setTypeface(openSansTF);
		cardNo.setTypeface(openSansTF);
		cvc.setTypeface(openSansTF);
		mmYY.setTypeface(openSansTF);

		// Enter or the Done action moves focus from the card number to the expiry field, and the
		// listener below moves it on to the CVC. Returning false still lets the default handling
		// run.
		cardNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					mmYY.requestFocus();
					Log.i("TGExpress", "AuthorizePayment - cardNo Next Button Click");
				}
				return false;
			}
		});

		mmYY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					cvc.requestFocus();
					Log.i("TGExpress", "AuthorizePayment - mmYY Next Button Click");
				}
				return false;
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.authorize_payment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		case R.id.menu_submit:
			Log.i("AuthorizePaymentFragment", "Submit Disabled");
			// sendRequest only submits the task and returns, so the item is enabled again straight
			// away, before any payment result arrives.
			item.setEnabled(false);
			if (isPaymentSectionValidated()) {
				// The arguments are positional: the literal "AUTHORIZE.NET", an empty string, the
				// holder, card number, expiry and CVC, and another empty string.
				PaymentInfo paymentInfo = new PaymentInfo("AUTHORIZE.NET", "",
						holderName.getText().toString(), cardNo.getText()
								.toString(), mmYY.getText().toString(), cvc
								.getText().toString(), "");
				sendRequest(orderInfo, paymentInfo, true);
			}
			Log.i("AuthorizePaymentFragment", "Submit Enabled");
			item.setEnabled(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean isPaymentSectionValidated() {
		boolean isValidated = false;
		// The empty branches chain the checks in the order holder, card, CVC, expiry. The first
		// blank field shows its message, takes focus and skips the rest. Only when all four are
		// filled is the card format checked.
		if (isEditTextEmpty(holderName, "Holder Name")) {
		} else if (isEditTextEmpty(cardNo, "Card No")) {
		} else if (isEditTextEmpty(cvc, "CVC")) {
		} else if (isEditTextEmpty(mmYY, "Expired date")) {
		} else {
			if (!Utility.isCreditCardValid(cardNo.getText().toString())) {
				Utility.messageBox("Information incomplete",
						"Credit card is incorrect format, please try again.",
						getActivity());
				cardNo.requestFocus();
			} else {
				isValidated = true;
			}
		}
		return isValidated;
	}

	private boolean isEditTextEmpty(EditText editText, String name) {
		boolean isEmpty = false;
		// trim() makes a field holding only spaces count as empty. For the name "CVC" the message
		// reads "Please enter your CVC".
		if (editText.getText().toString().trim().isEmpty()) {
			String message = String.format("Please enter your %s", name);
			Utility.messageBox("Information incomplete", message,
					getActivity());
			editText.requestFocus();
			isEmpty = true;
		}
		return isEmpty;
	}

	private void sendRequest(OrderInfo orderInfo, PaymentInfo paymentInfo,
			boolean isOriginalSent) {
		// The user cannot cancel this dialog: a charge already sent is not stopped by cancelling,
		// so Submit and Back wait until done() or showOrderError() closes it.
		progressDialog = ProgressDialog.show(getActivity(), "", getResources()
				.getString(R.string.processing_please_wait), true, false);

		// cancel(true) drops a previous task that has not started yet, or interrupts one that is
		// running, before the new task is queued.
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}

		// If no location is available, both coordinates stay 0.0 and are sent that way.
		double latitude = 0.00;
		double longitude = 0.00;

		// pickup orders use the current location, others the delivery location
		if (location != null && isDelivery == 0) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		} else {
			Location deliveryLocation = MapUtility.defaultUtility()
					.getDeliveryLocation();
			if (deliveryLocation != null) {
				latitude = deliveryLocation.getLatitude();
				longitude = deliveryLocation.getLongitude();
			}
		}

		try {
			String uniqueId = Login.getUniqueID(Utility
					.getSharedPreferences(getActivity()));

			String deviceToken = MainActivity.regId;
			Log.d("TGExpress", "AuthorizePaymentFragment - deviceToken set = "
					+ (deviceToken != null) + ",uniqueId set = "
					+ (uniqueId != null));

			// "104" is passed here, passed again to RedeemTask, and stored as i_restaurant_id by
			// insertOrderMain.
			PaymentServiceTask checkOutTask = new PaymentServiceTask(this,
					"104", uniqueId, order,
					isDelivery == 1, deliveryInfo, orderInfo, billingInfo,
					paymentInfo, isTipCash, deviceToken, isOriginalSent);
			checkOutTask.setLocation(latitude, longitude, 0.0);

			wsFuture = wsExecutor.submit(checkOutTask);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}

	/**
	 * Posts its work to guiThread, so the dialog and message calls run on the main thread
	 * whichever thread calls done. A status of 0 or below counts as success. Status 1 gives the
	 * declined text, 2 and 3 give "Payment problem", and any other positive value keeps the
	 * generic error text.
	 */
	public void done(final String orderNo, final String receiptPath,
			final int status) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				// Stored before branching, so showRedeemSuccess can use it even when it runs later
				// from setRedeemResponse.
				realOrderNo = orderNo;
				if (status > 0) {
					String message = "Error has occurred. Please try again";
					switch (status) {
					case 1:
						message = "Payment is decliened.";
						break;
					case 2:
						message = "Payment problem";
						break;
					case 3:
						message = "Payment problem";
						break;
					}
					Utility.messageBox("Response", message, getActivity());
				} else {
					// Coupon id 0 goes straight to showRedeemSuccess. Any other id is redeemed
					// first, using the order number from the service.
					if (order.getCouponId() == 0)
						showRedeemSuccess();
					else
						redeem(orderNo);
				}
			}
		});
	}

	/**
	 * Runs on the main thread through guiThread: it dismisses the processing dialog and shows the
	 * order_error string as a long toast.
	 */
	public void showOrderError() {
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

	/**
	 * Writes one row to ORDER_MAIN_URI, with receiver fields taken from billing or delivery
	 * according to isSameAsBilling. ContentValues keeps one value per key, so the second n_tip_amt
	 * put replaces the earlier 0 and the stored tip is order.getTipAmt().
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
		values.put("d_delivery_date", orderInfo.getReceiveDate());
		values.put("b_is_faxed", 0);
		values.put("b_is_card_completed", 0);
		values.put("c_receipt_no", "RecvNo");
		values.put("c_rcv_del_date", orderInfo.getReceiveDate());
		values.put("c_rcv_del_time", orderInfo.getReceiveTime());
		values.put("c_rcv_name", getReceiveName());
		values.put("c_rcv_tel", getReceiveTelephoneNo());
		values.put("c_rcv_type", orderInfo.getReceiveType());
		values.put("c_rcv_addr", getReceiveAddress());
		values.put("c_rcv_suite", "0");
		values.put("c_rcv_zip", getReceiveZipCode());
		values.put("c_rcv_comment", orderInfo.getComment());
		values.put("c_rcv_email", getReceiveEmail());
		values.put("c_input_type", "A");
		values.put("c_unique_id", "0");
		values.put("n_tip_amt", order.getTipAmt());
		values.put("CouponID", order.getCouponId());
		getActivity().getContentResolver().insert(
				RestaurantContentProvider.ORDER_MAIN_URI, values);
	}

	/**
	 * Updates existing rows rather than inserting. Each item row is addressed by appending its id
	 * to ORDER_ITEM_URI and gets the order number plus a 1-based sequence, so the third item gets
	 * i_seq 3.
	 */
	private void insertOrderItems(String orderNo) {
		ContentResolver resolver = getActivity().getContentResolver();
		for (int i = 0; i < order.size(); i++) {
			OrderItem oi = order.getItem(i);
			ContentValues values = new ContentValues();
			values.put("c_order_no", orderNo);
			values.put("i_seq", i + 1);
			Uri uri = Uri
					.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/" + oi
							.getId());
			resolver.update(uri, values, null, null);
		}
	}

	/**
	 * Submits a RedeemTask for the order's coupon, with "In App" as both redeemer and code and the
	 * order number from the payment. setRedeemResponse and showRedeemError are the IRedeemable
	 * callbacks that dismiss this dialog.
	 */
	private void redeem(String orderNo) {
		String redeemer = "In App";
		String redeemCode = "In App";

		// Like the payment dialog, this one cannot be cancelled by the user.
		progressDialog = ProgressDialog.show(getActivity(), "", getResources()
				.getString(R.string.processing_please_wait), true);

		if (wsFuture != null) {
			wsFuture.cancel(true);
		}

		double latitude = 0;
		double longitude = 0;

		// Unlike sendRequest, no delivery location is used here: without a location both
		// coordinates are sent as 0.
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		Log.d("TGExpress", String.format("Latitude: %f, Longitude: %f",
				latitude, longitude));

		try {
			RedeemTask redeemTask = new RedeemTask(this,
					"104", order.getCouponId(),
					Login.getUniqueID(Utility
							.getSharedPreferences(getActivity())), redeemCode,
					latitude, longitude, redeemer, orderNo);
			wsFuture = wsExecutor.submit(redeemTask);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}

	private void showRedeemError(String msg) {
		Utility.messageBox("Redeeming Coupon Fail", msg, getActivity());
	}

	/**
	 * Resolves the string resource and shows it in the same message box as the text overload.
	 */
	private void showRedeemError(int stringId) {
		showRedeemError(getResources().getString(stringId));
	}

	@Override
	public void showRedeemError() {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				showRedeemError(R.string.redeem_error);
			}
		});
	}

	/**
	 * The order is stored locally before the saved ConfirmInfo and OrderInfo preferences are
	 * cleared. The same timestamp becomes both d_order_date and the order time shown on the
	 * summary screen.
	 */
	private void showRedeemSuccess() {
		String now = dateTimeFormat.format(Calendar.getInstance().getTime());
		insertOrderMain(now, realOrderNo);
		insertOrderItems(realOrderNo);

		ConfirmInfo
				.clearSharedPreferences(Utility
						.getSharedPreferences(getActivity()));
		OrderInfo
				.clearSharedPreferences(Utility
						.getSharedPreferences(getActivity()));

		SummaryFragment summaryFragment = new SummaryFragment();
		Bundle args = new Bundle();
		args.putString("com.caldetro.tgexpress.order_no", realOrderNo);
		args.putString("com.caldetro.tgexpress.order_time", now);
		args.putString("com.caldetro.tgexpress.order_name",
				getReceiveName());
		args.putParcelable("com.caldetro.tgexpress.order", order);
		summaryFragment.setArguments(args);

		Utility.messageBox("Response", "Your order has been placed",
				getActivity());
		mActivity.pushFragments("Menu", summaryFragment, true, true);
	}

	@Override
	public void setRedeemResponse(final boolean isRedeemed,
			final String redeemMsg) {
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

	/**
	 * Returns the delivery value unless isSameAsBilling is true, in which case it returns the
	 * billing value.
	 */
	private String getReceiveDetail(String billingInfo, String deliveryInfo) {
		return !isSameAsBilling ? deliveryInfo : billingInfo;
	}

	/**
	 * Joins the chosen pair with one space, so it serves both names and the two address lines: "A"
	 * and "B" give "A B", and a null part is written as "null".
	 */
	private String getReceiveDetail(String billingFirst,
			String billingLast, String deliveryFirst,
			String deliveryLast) {
		return isSameAsBilling ? billingFirst + " " + billingLast
				: deliveryFirst + " " + deliveryLast;
	}

	private String getReceiveName() {
		return getReceiveDetail(billingInfo.getFirstName(),
				billingInfo.getLastName(), deliveryInfo.getFirstName(),
				deliveryInfo.getLastName());
	}

	private String getReceiveTelephoneNo() {
		return getReceiveDetail(billingInfo.getTelephoneNo(),
				deliveryInfo.getTelephoneNo());
	}

	private String getReceiveAddress() {
		return getReceiveDetail(billingInfo.getAddress1(),
				billingInfo.getAddress2(), deliveryInfo.getAddress1(),
				deliveryInfo.getAddress2());
	}

	private String getReceiveZipCode() {
		return getReceiveDetail(billingInfo.getZipCode(),
				deliveryInfo.getZipCode());
	}

	private String getReceiveEmail() {
		return getReceiveDetail(billingInfo.getEmail(),
				deliveryInfo.getEmail());
	}
}
