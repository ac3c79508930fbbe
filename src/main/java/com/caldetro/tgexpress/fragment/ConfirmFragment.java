/*
 * Shows the cart for review before ordering. On start it fetches coupons in the background, then
 * loads the cart rows through a CursorLoader and builds the item, coupon and totals tables. The
 * public methods getNoData and setCouponResponse each post onto guiThread, refresh the stored
 * coupons and only then start the loader, so the tables are always built after the coupon store is
 * updated. Totals live in shared fields (subTotal, totalChargeValue, taxRate, totalValue,
 * gratuityValue, couponValue). onLoadFinished resets them, and coupon choice, tip edits and the
 * takeout/delivery switch recompute them. Moving on checks the delivery minimum and the tip, then
 * hands a filled Order to the next fragment.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.model.Charge;
import com.caldetro.tgexpress.model.ConfirmInfo;
import com.caldetro.tgexpress.model.Coupon;
import com.caldetro.tgexpress.model.Login;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.util.DBUtility;
import com.caldetro.tgexpress.util.MainUtils;
import com.caldetro.tgexpress.util.SegmentedRadioGroup;
import com.caldetro.tgexpress.util.Utility;
import com.caldetro.tgexpress.webservice.CouponTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Acts as the callbacks for loader id 0, the only loader this fragment uses.
 */
public class ConfirmFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Tags each row made by addTotalTableRow so that the value views for tax, subtotal and total
	 * are kept for later rewrites; CHARGE and GRATUITY rows are not kept.
	 */
	private enum TextViewType {
		TAX, CHARGE, SUB_TOTAL, GRATUITY, TOTAL
	}

	private TableLayout orderTable;
	private TableLayout orderCouponTable;
	private TableLayout orderTotalTable;
	private TextView gratuity15TextView;
	private TextView gratuity20TextView;
	private TextView couponTextView;
	private TextView col_TotalValue;
	private TextView col_SubTotalValue;
	private TextView col_TaxValue;
	private EditText col_GratuityEdit;
	private ProgressDialog dialog;
	private OrderItem[] orderItems;
	/**
	 * Sum of n_item_total_price over the cart rows before any coupon; the coupon-adjusted figure
	 * only goes to the display and to order.
	 */
	private double subTotal;
	/**
	 * Sum of the takeout or delivery charges, as returned by displayOrderTotalTable.
	 */
	private double totalChargeValue;
	private double taxRate;
	/**
	 * Subtotal after coupon, plus charges, plus tax, never including gratuityValue; displayed
	 * totals add the tip on top, and goNextPage compares this figure with the delivery minimum.
	 */
	private double totalValue;
	private Order order;
	/**
	 * Tip entered by the user, read from preferences in onStart and written back in onPause.
	 */
	private float gratuityValue;
	private SegmentedRadioGroup segmentRadio;
	private List<Coupon> availableCoupons;
	/**
	 * Checked position in the coupon dialog; -1 means nothing is chosen and leaves the list with
	 * no checked item.
	 */
	private int couponItemIndex;
	private double couponValue;
	private Coupon selectedCoupon;
	/**
	 * True when the tip is zero or could not be parsed; passed on to OrderFragment.
	 */
	private boolean isTipCash = true;
	/**
	 * Created in getCoupons on the main thread, so runnables posted by the coupon callbacks run
	 * there.
	 */
	private Handler guiThread;
	/**
	 * A new executor is made on each onStart and shut down in onStop.
	 */
	private ExecutorService wsExecutor;
	private Future<?> wsFutureForCoupon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called and the back and next items appear.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.confirm, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Confirm Order");
		couponItemIndex = -1;
		// Starts the coupon request; the cart is loaded only when a coupon callback runs, so the
		// tables are still empty here.
		getCoupons();
		// Restores the tip saved by onPause.
		gratuityValue = ConfirmInfo.getGratuityValue(Utility
				.getSharedPreferences(getActivity()));
		segmentRadio = (SegmentedRadioGroup) getView().findViewById(
				R.id.segmentTakeoutOrDelivery);
		RadioButton takeoutButton = (RadioButton) getView().findViewById(R.id.radioTakeout);
		RadioButton deliveryButton = (RadioButton) getView()
				.findViewById(R.id.radioDelivery);
		Typeface oswaldTF = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Oswald-Regular.ttf");
		takeoutButton.setTypeface(oswaldTF);
		deliveryButton.setTypeface(oswaldTF);
		// Switching mode changes both the charges and the coupon set. The guard skips the switch
		// until a non-empty cart has been totalled, and restartLoader reruns the query so that
		// onLoadFinished clears and rebuilds every table for the new mode.
		segmentRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (totalValue != 0 && orderItems.length > 0) {
					displayCouponTable();
					restartLoader();
				}
			}
		});
	}

	/**
	 * Shows the loading dialog and starts a fresh load of the cart; the table fields looked up
	 * here are read later by onLoadFinished and the row builders.
	 */
	private void startLoaderConfirmDetail() {
		// Displays a progress dialog while a background task is executed.
		dialog = ProgressDialog.show(getActivity(), "",
				"Loading. Please wait...", true);

		{
			// Destroying first makes initLoader create a new loader and query again, instead of
			// handing back an existing loader's last cursor.
			getActivity().getSupportLoaderManager().destroyLoader(0);
			getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}
		orderTable = (TableLayout) getView().findViewById(R.id.order_table);
		orderCouponTable = (TableLayout) getView().findViewById(
				R.id.order_coupon_table);
		orderTotalTable = (TableLayout) getView().findViewById(
				R.id.order_total_table);
		gratuity15TextView = (TextView) getView().findViewById(
				R.id.first_percent_txt);
		gratuity20TextView = (TextView) getView().findViewById(
				R.id.second_percent_txt);
	}

	/**
	 * Shows the coupon dialog, then submits a CouponTask built from this fragment, the fixed "104"
	 * argument and the stored unique ID to a new single-thread executor.
	 */
	private void getCoupons() {
		dialog = ProgressDialog.show(getActivity(), "",
				"Checking available coupon, Please wait..", true);
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
		// Requests the available coupons in the background
		try {
			Log.d("TGExpress", "ConfirmFragment - getCoupons");
			CouponTask couponTask = new CouponTask(this,
					"104", Login.getUniqueID(Utility
							.getSharedPreferences(getActivity())));
			wsFutureForCoupon = wsExecutor.submit(couponTask);
		} catch (RejectedExecutionException e) {
			Log.d("TGExpress", "RejectedExecutionException", e);
		}
	}

	/**
	 * Clears every stored coupon so displayCouponTable finds none from an earlier fetch, then
	 * loads the cart; posting to guiThread keeps this on the main thread whichever thread calls
	 * it.
	 */
	public void getNoData() {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				// Closes the coupon dialog; startLoaderConfirmDetail then puts the loading dialog
				// in the same field.
				dialog.dismiss();
				Log.d("TGExpress", "ConfirmFragment - getNoData");
				CouponDataSource.defaultCoupon(getActivity())
						.deleteAllCouponDirectly();
				startLoaderConfirmDetail();
			}
		});
	}

	/**
	 * Stores any received coupons, then loads the cart, all on guiThread; an empty array stores
	 * nothing and still starts the load.
	 */
	public void setCouponResponse(final Coupon[] coupons) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				if (coupons.length > 0) {
					CouponDataSource.defaultCoupon(getActivity()).insertCoupons(
							coupons);
					Log.d("TGExpress", "ConfirmFragment - setCouponResponse");
				}
				Log.d("TGExpress", String.format(
						"setCouponResponse at home : Coupon count: %d ",
						coupons.length));
				startLoaderConfirmDetail();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart shows the dialog and asks for the coupons again.
		dialog.dismiss();
		// shutdown refuses new tasks but does not interrupt one already running.
		wsExecutor.shutdown();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the tip so the next onStart can show it again.
		ConfirmInfo.setSharedPreferences(Utility
				.getSharedPreferences(getActivity()), gratuityValue);
	}

	/**
	 * Reruns the cart query with the current mode; onLoadFinished rebuilds all tables from the new
	 * cursor.
	 */
	private void restartLoader() {
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.confirm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			mActivity.popFragments();
			break;
		case R.id.menu_next:
			goNextPage();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when it navigates straight away; the alert paths may still navigate later
	 * from a dialog button.
	 */
	private boolean goNextPage() {
		boolean isExecuted = false;
		int isDelivery = 0;
		if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
			isDelivery = 1;
		}
		// totalValue here excludes the tip and includes any coupon discount. For example, with a
		// minimum of 15 and a total of 12.40, delivery is blocked while takeout goes on.
		double minimumOrder = DBUtility.defaultDB(getActivity())
				.getMinimumOrder();
		if (isDelivery == 1 && totalValue < minimumOrder) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Minimum Order")
					.setMessage("Minimum for delivery is $" + minimumOrder)
					.setCancelable(false).setPositiveButton("OK", null)
					.create().show();
		} else {
			// A tip of zero or less, or of 100 or more, asks for confirmation first; only a tip in
			// between navigates at once.
			if (gratuityValue <= 0) {
				gratuityZeroAlert();
			} else if (gratuityValue >= 100) {
				gratuityOverHundred();
			} else {
				gotoOrderPage();
				isExecuted = true;
			}
		}

		return isExecuted;
	}

	/**
	 * The positive button is labelled "No" and goes on without a tip; "Yes" is the negative
	 * button, which focuses the tip field and forces the soft keyboard open.
	 */
	private void gratuityZeroAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Gratuity Information")
				.setMessage("Would you like to add gratuity to the order?")
				.setCancelable(false)
				.setPositiveButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gotoOrderPage();
					}
				})
				.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						col_GratuityEdit.requestFocus();
						InputMethodManager mgr = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				});
		builder.create().show();
	}

	/**
	 * Here "No" returns to the tip field with the keyboard shown, and "Yes" goes on with the large
	 * tip.
	 */
	private void gratuityOverHundred() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Gratuity Information")
				.setMessage(
						"Seems like you are so generous. "
								+ "Are you sure you want to add this gratuity?")
				.setCancelable(false)
				.setPositiveButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						col_GratuityEdit.requestFocus();
						InputMethodManager mgr = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				})
				.setNegativeButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								gotoOrderPage();
							}
						});
		builder.create().show();
	}

	/**
	 * Fills the Order built by onLoadFinished with mode, coupon id and tip, then pushes
	 * OrderFragment with that order and the cash-tip flag.
	 */
	private void gotoOrderPage() {
		int isDelivery = 0;
		if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
			isDelivery = 1;
		}
		OrderFragment orderFragment = new OrderFragment();
		order.setIsDelivery(isDelivery);
		// Zero stands for no coupon.
		int couponId = 0;
		if (selectedCoupon != null) {
			couponId = selectedCoupon.getCouponId();
		}
		order.setCouponId(couponId);
		order.setTipAmt(gratuityValue);
		Bundle args = new Bundle();
		args.putParcelable("com.caldetro.tgexpress.order", order);
		orderFragment.setArguments(args);
		args
				.putBoolean("com.caldetro.tgexpress.isTipCash",
						isTipCash);
		mActivity.pushFragments("Menu", orderFragment, true, true);
	}

	/*
	 * Defines a projection that specifies which columns from the database you
	 * will actually use after this query.
	 */
    static final String[] ORDER_PROJECTION = new String[] {
            "order_item.rowid _id",
            "b_menus.i_menu_id",
            "c_menu_name",
            "b_menus_items.i_item_no",
            "c_item_name",
            "c_item_description",
            "n_unit_price",
            "c_item_option",
            "i_quantity",
            "c_selected_item_option",
            "n_item_total_price",
            "c_special_order",
            "b_menus.i_active_period",
    };

	/*
	 * Loads the items of the current cart order.
	 */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows whose c_order_no is "cart" are loaded, in no set order; that row order becomes
		// the order of orderItems and of the table rows.
		return new CursorLoader(getActivity(),
				RestaurantContentProvider.ORDER_ITEM_URI, ORDER_PROJECTION,
				"c_order_no = ?" , new String[] {"cart"}, null);
	}

    /**
     * Tells the user the cart is empty; OK leaves this screen.
     */
    private void showItemNotFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.orders_not_found))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.popFragments();
                    }
                })
                .create().show();
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A null cursor returns here. An empty one goes on, builds empty tables with zero totals,
        // and the loading dialog is dismissed at the end.
        if (cursor == null || cursor.getCount() == 0) {
            showItemNotFound();
            // With no cursor there are no columns to read.
            if (cursor == null) {
                dialog.dismiss();
                return;
            }
        }

        int i_body =0;

        // Columns are looked up by name once, so the order of ORDER_PROJECTION does not matter.
        final int id_idx = cursor.getColumnIndex("_id");
        final int i_menu_id_idx = cursor.getColumnIndex("i_menu_id");
        final int c_menu_name_idx = cursor.getColumnIndex("c_menu_name");
        final int i_item_no_idx = cursor.getColumnIndex("i_item_no");
        final int c_item_name_idx = cursor.getColumnIndex("c_item_name");
        final int c_item_description_idx = cursor.getColumnIndex("c_item_description");
        final int n_unit_price_idx = cursor.getColumnIndex("n_unit_price");
        final int c_item_option_idx = cursor.getColumnIndex("c_item_option");
        final int i_quantity_idx = cursor.getColumnIndex("i_quantity");
        final int c_selected_item_option_idx = cursor.getColumnIndex("c_selected_item_option");
        final int n_item_toal_price_idx = cursor.getColumnIndex("n_item_total_price");
        final int c_special_order_idx = cursor.getColumnIndex("c_special_order");
        final int i_active_period_idx = cursor.getColumnIndex("i_active_period");

        // Clears all three tables so a reload, such as after a mode switch, does not append to the
        // old rows.
        orderTable.removeAllViews();
        orderCouponTable.removeAllViews();
        orderTotalTable.removeAllViews();
        MainUtils.addTableHeader(getActivity(), orderTable);
        MainUtils.addTableSeparator(getActivity(), orderTable);

        i_body = 0;
        subTotal = 0;
        totalValue = 0;
        // The coupon row starts over as "Select item", so no coupon stays chosen.
        selectedCoupon = null;
        couponValue = 0;
        couponItemIndex = -1;
        orderItems = new OrderItem[cursor.getCount()];
        // Rewinds so the loop starts at the first row, wherever an earlier pass left the cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext())
        {
            OrderItem item = new OrderItem (
                    cursor.getInt(id_idx),
                    cursor.getInt(i_menu_id_idx),
                    cursor.getString(c_menu_name_idx),
                    cursor.getInt(i_item_no_idx),
                    cursor.getString(c_item_name_idx),
                    cursor.getString(c_item_description_idx),
                    cursor.getDouble(n_unit_price_idx),
                    cursor.getString(c_item_option_idx),
                    cursor.getInt(i_quantity_idx),
                    cursor.getString(c_selected_item_option_idx),
                    cursor.getDouble(n_item_toal_price_idx),
                    cursor.getString(c_special_order_idx),
                    cursor.getString(i_active_period_idx));

            orderItems[i_body] = item;
            // i_body is incremented before the row is added, so table rows are numbered from 1;
            // openMenuItem subtracts 1 from the clicked view's id to index the order items.
            i_body++;
            double price = cursor.getDouble(n_item_toal_price_idx);

            // Option "Large" with instruction "No onions" gives "[Large] No onions"; with no
            // option, the hint text is dropped and any other instruction is shown alone.
            String optionAndInstruction = "";
            if (item.getSelOptName(getActivity()).trim().length() > 0) {
                optionAndInstruction = String.format("[%s] %s",item.getSelOptName(getActivity()), item.getSpecialOrder());
            } else if(!"e.g. Please don't put MSG".equals(item.getSpecialOrder())) {
                optionAndInstruction = item.getSpecialOrder();
            }
            TableRow row = MainUtils.addTableRow(getActivity(),
                    orderTable, i_body, item.getName(),
                    optionAndInstruction, item.getQuantity(),
                    price);
            subTotal = subTotal + price;
            row.setClickable(true);
            row.setOnClickListener(onRowClickListener);
            MainUtils.addTableSeparator(getActivity(), orderTable);
        }
        // Charges and totalValue come from displayOrderTotalTable; taxValue repeats its formula
        // for the Order.
        taxRate = DBUtility.defaultDB(getActivity()).getTaxRate();
        totalChargeValue = displayOrderTotalTable(taxRate);
        double taxValue = (subTotal + totalChargeValue)
                * taxRate;
        // Coupons are listed after the totals so eligibility is checked against the new
        // totalValue.
        displayCouponTable();
        // Tip suggestions use the subtotal alone: a 40.00 subtotal shows "15% = $6.00" and "20% =
        // $8.00".
        String gratuity15 = String.format("15%% = $%.2f",
                subTotal * 0.15);
        gratuity15TextView.setText(gratuity15);
        String gratuity20 = String.format("20%% = $%.2f",
                subTotal * 0.20);
        gratuity20TextView.setText(gratuity20);
        // The Order starts with zeros and "cart"; setCouponValue and gotoOrderPage fill in the
        // rest.
        order = new Order(orderItems, subTotal, taxRate,
                taxValue, totalChargeValue, totalValue, 0, 0, 0, "cart");
        dialog.dismiss();


	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Builds rows in this order: subtotal, each charge for the current mode, tax, tip, total. It
	 * sets totalValue and returns the charge sum. For example, subtotal 20.00, one 2.50 charge and
	 * a rate of 0.08 give "Tax 8.00%:" $1.80 and totalValue 24.30; a 3.00 tip shows a total of
	 * $27.30.
	 */
	private double displayOrderTotalTable(double taxRate) {
		double allChargeValue = 0;
		addTotalTableRow(getActivity(), orderTotalTable, false, "SubTotal:",
				subTotal, TextViewType.SUB_TOTAL);
		List<Charge> charges;
		if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
			charges = DBUtility.defaultDB(getActivity())
					.getAllChargesForDelivery();
		} else {
			charges = DBUtility.defaultDB(getActivity())
					.getAllChargesForTakeout();
		}
		for (Charge charge : charges) {
			double chargeValue = charge.getChargePrice();
			allChargeValue = allChargeValue + chargeValue;
			addTotalTableRow(getActivity(), orderTotalTable, false,
					charge.getChargeName() + ":", chargeValue,
					TextViewType.CHARGE);
		}
		double taxValue = (subTotal + allChargeValue)
				* taxRate;
		String taxString = String.format("Tax %.2f%%:",100 * taxRate);
		addTotalTableRow(getActivity(), orderTotalTable, false,
				taxString, taxValue,
				TextViewType.TAX);
		addGratuityTableRow(getActivity(), orderTotalTable, gratuityValue);
		totalValue = subTotal + allChargeValue + taxValue;
		// The tip is added only to the shown total, not to totalValue.
		double totalValueTemp = totalValue + gratuityValue;
		addTotalTableRow(getActivity(), orderTotalTable, false, "Total:",
				totalValueTemp, TextViewType.TOTAL);
		return allChargeValue;
	}

	/**
	 * Adds the coupon row only for a logged-in user who has at least one coupon for this mode,
	 * total and set of items; otherwise orderCouponTable stays empty.
	 */
	private void displayCouponTable() {
		if (Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
			if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
				availableCoupons = CouponDataSource
						.defaultCoupon(getActivity())
						.getBothCouponTypeForDelivery(totalValue, orderItems);
			} else {
				availableCoupons = CouponDataSource
						.defaultCoupon(getActivity())
						.getBothCouponTypeForTakeout(totalValue, orderItems);
			}
			Log.d("TGExpress", "ConfirmFragment - displayCouponTable");
			if (availableCoupons.size() > 0) {
				addCouponTableRow(getActivity(), orderCouponTable, "Select item");
				MainUtils.addTableSeparator(getActivity(), orderCouponTable);
				Log.d("TGExpress", "ConfirmFragment - displayCouponTable - Draws a separator line");				
			}
		}
	}

	private TableRow addCouponTableRow(Context context, TableLayout table,
			String message) {
		TableRow row = new TableRow(context);
		row.setPadding(0, 10, 0, 10);
		table.addView(row);

		ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.confirm_coupon_list, null);

		LinearLayout ll = (LinearLayout) viewGroup
				.findViewById(R.id.ll_confirm_coupon);
		Button couponButton = (Button) viewGroup
				.findViewById(R.id.coupon_button);
		// Kept in a field so the coupon dialog can rewrite this row's text.
		couponTextView = (TextView) viewGroup
				.findViewById(R.id.cl_coupon_detail);
		
		row.addView(ll);

		couponButton.setText("Coupon");
		couponButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] couponNames = CouponDataSource
						.defaultCoupon(getActivity()).getCouponNames(
								availableCoupons);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Available Coupons");
				builder.setIcon(R.drawable.ic_home);
				// couponItemIndex preselects the previous choice, or nothing when it is -1.
				builder.setSingleChoiceItems(couponNames, couponItemIndex,
						new DialogInterface.OnClickListener() {
							// Each pick recomputes couponValue from scratch, so switching coupons
							// never stacks discounts; the dialog stays open until Close.
							public void onClick(DialogInterface dialog, int item) {
								couponItemIndex = item;
								selectedCoupon = availableCoupons.get(item);
								String description = "";
								double totalDiscount = 0;
								// Per-item discount on the first matching cart line, capped at the
								// coupon's item quantity: a 2.00 coupon limited to 2 items on a
								// line of 3 gives 4.00. With no matching line, the discount stays
								// 0 and the text is empty.
								if (selectedCoupon.isSpecificItemCoupon()) {
									for (OrderItem orderItem : orderItems) {
										if (selectedCoupon.getMenuId() == orderItem
												.getCategoryNo()
												&& selectedCoupon.getItemId() == orderItem
														.getItemNo()) {
											int quantity = orderItem
													.getQuantity();
											if (orderItem.getQuantity() >= selectedCoupon
													.getItemQuantity()) {
												quantity = selectedCoupon
														.getItemQuantity();
											}
											totalDiscount = selectedCoupon
													.getCouponValue()
													* quantity;
											description = String.format(
													"%s discounts:  $%.2f",
													orderItem.getName(),
													totalDiscount);
											break;
										}
									}
								} else {
									// Menu and item both 0 marks a flat discount on the whole
									// order.
									if (selectedCoupon.getMenuId() == 0
											&& selectedCoupon.getItemId() == 0) {
										totalDiscount = selectedCoupon
												.getCouponValue();
										description = String.format(
												"Discount:  $%.2f",
												totalDiscount);
									} else {
										// Any other coupon gives free items, which take nothing
										// off the total and are only described.
										totalDiscount = 0;
										String freeItemName = CouponDataSource
												.defaultCoupon(getActivity())
												.getMenuItemNameForFreeItem(
														selectedCoupon
																.getMenuId(),
														selectedCoupon
																.getItemId());
										if (selectedCoupon.getItemQuantity() > 1) {
											description = String
													.format(
															"Free: %s %d items",
															freeItemName,
															selectedCoupon
																	.getItemQuantity());
										} else {
											description = String
													.format(
															"Free: %s 1 item",
															freeItemName,
															selectedCoupon
																	.getItemQuantity());
										}
									}
								}
								couponTextView.setText(description);
								couponValue = totalDiscount;
								setCouponValue();
							}
						});
				builder.setPositiveButton("Close", null);
				builder.setNegativeButton("Clear Selected",
						new DialogInterface.OnClickListener() {
							// Resets the choice and restores the full subtotal and totals.
							public void onClick(DialogInterface dialog, int which) {
								ListView lv = ((AlertDialog) dialog)
										.getListView();
								lv.setTag(-1);
								couponItemIndex = -1;
								selectedCoupon = null;
								couponTextView.setText("Select item");
								couponValue = 0;
								setCouponValue();
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		couponTextView.setText(message);
		row.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Reapplies couponValue to the untouched subTotal. For example, subtotal 20.00, coupon 5.00,
	 * charges 2.50 and rate 0.08 give a shown subtotal of 15.00, tax 1.40 and totalValue 18.90. It
	 * relies on the value views cached by addTotalTableRow and on the order made in
	 * onLoadFinished.
	 */
	private void setCouponValue() {
		double subTotalTemp = subTotal - couponValue;
		double taxValue = (totalChargeValue + subTotalTemp)
				* taxRate;
		totalValue = totalChargeValue + subTotalTemp + taxValue;

		String valueString = String.format("$%.2f", taxValue);
		col_TaxValue.setText(valueString);

		valueString = String.format("$%.2f", subTotalTemp);
		col_SubTotalValue.setText(valueString);

		valueString = String.format("$%.2f", totalValue + gratuityValue);
		col_TotalValue.setText(valueString);

		order.setSubTotal(subTotal - couponValue);
		order.setTaxValue(taxValue);
		order.setTotal(totalValue);
	}

	/**
	 * Adds one label/value line to the totals table. Its width follows orderTable, whose getWidth
	 * is 0 until that table has been laid out.
	 */
	private TableRow addTotalTableRow(Context context, TableLayout table,
			boolean isGratuity, String title, double value,
			TextViewType textViewType) {
		TableRow row = new TableRow(context);
		table.addView(row);

		ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.confirm_total_list, null);

		RelativeLayout rl = (RelativeLayout) viewGroup
				.findViewById(R.id.rl_confirm_total);
		TextView col_Title = (TextView) viewGroup.findViewById(R.id.col_title);
		row.addView(rl);

		int orderTableWidth = orderTable.getWidth();
		int orderTableHeight = context.getResources().getDimensionPixelSize(
				R.dimen.order_table_height) + 5;
		rl.setLayoutParams(new TableRow.LayoutParams(orderTableWidth,
				orderTableHeight));
		col_Title.setText(title);

		TextView col_Value = (TextView) viewGroup.findViewById(R.id.col_value);
		String valueString = String.format("$%.2f", value);
		col_Value.setText(valueString);
		// Only the views that setCouponValue and UpdateTotalView rewrite are kept; each rebuild
		// replaces them.
		switch (textViewType) {
		case TAX:
			col_TaxValue = col_Value;
			break;
		case SUB_TOTAL:
			col_SubTotalValue = col_Value;
			break;
		case TOTAL:
			col_TotalValue = col_Value;
			break;
		}
		return row;
	}

	/**
	 * Adds the editable tip line; the field is blank unless the tip is positive.
	 */
	private TableRow addGratuityTableRow(Context context, TableLayout table,
			double value) {
		TableRow row = new TableRow(context);
		table.addView(row);

		ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.confirm_gratuity_list, null);
		RelativeLayout rl = (RelativeLayout) viewGroup
				.findViewById(R.id.rl_confirm_total);
		col_GratuityEdit = (EditText) viewGroup.findViewById(R.id.col_gratuity);
		if (value > 0) {
			String valueString = String.format("%.2f", gratuityValue);
			col_GratuityEdit.setText(valueString);
		} else {
			col_GratuityEdit.setText("");
		}

		col_GratuityEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Enter or Done applies the tip; returning false lets the editor's default
						// handling still run.
						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							UpdateTotalView((EditText) v);
						}
						return false;
					}
				});

		col_GratuityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field also applies the tip, and focus moves to the mode switch.
				if (!hasFocus) {
					UpdateTotalView((EditText) v);
					segmentRadio.requestFocus();
				}
			}
		});

		row.addView(rl);

		int orderTableWidth = orderTable.getWidth();
		int orderTableHeight = context.getResources().getDimensionPixelSize(
				R.dimen.order_table_height) + 15;
		rl.setLayoutParams(new TableRow.LayoutParams(orderTableWidth,
				orderTableHeight));

		return row;
	}

	/**
	 * Parses the tip and refreshes the shown total without touching totalValue. For example, "5"
	 * becomes "5.00" and a 24.30 total shows $29.30; any text that does not parse resets the tip
	 * to 0, clears the field and marks the tip as cash.
	 */
	private void UpdateTotalView(EditText v) {
		String valueString = v.getText().toString();
		try {
			gratuityValue = Float.parseFloat(valueString);
			if (gratuityValue == 0) {
				isTipCash = true;
			} else {
				isTipCash = false;
			}
			valueString = String.format("%.2f", gratuityValue);
			v.setText(valueString);
			double totalValueTemp = totalValue + gratuityValue;
			valueString = String.format("$%.2f", totalValueTemp);
			col_TotalValue.setText(valueString);
		} catch (NumberFormatException e) {
			isTipCash = true;
			gratuityValue = 0;
			col_GratuityEdit.setText("");
			valueString = String.format("$%.2f", totalValue);
			col_TotalValue.setText(valueString);
		}
	}

	/**
	 * Opens the tapped cart item in NewMenuItemFragment in MODE_DEL; id is the 1-based row number.
	 */
	private void openMenuItem(final int id) {
		NewMenuItemFragment newMenuItemFragment = new NewMenuItemFragment();
		Bundle args = new Bundle();
		args.putInt("com.caldetro.tgexpress.menuitemmode", NewMenuItemFragment.MODE_DEL);
		args.putParcelable("com.caldetro.tgexpress.restaurantmenuitem",
				order.getItem(id - 1));
		newMenuItemFragment.setArguments(args);
		mActivity.pushFragments("Menu", newMenuItemFragment, true, true);
	}

	/**
	 * One listener shared by all order rows, created with the fragment so it exists before
	 * onLoadFinished adds rows.
	 */
	private View.OnClickListener onRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMenuItem(v.getId());
		}
	};

}
