/*
 * Shows the cart for confirmation. A CursorLoader reads the items whose order number is "cart",
 * and onLoadFinished fills an item table, a totals table (tax, charges for takeout or delivery,
 * subtotal, gratuity, total) and, for logged-in users, a coupon row. The totals table records its
 * value views in fields, so a coupon choice (setCouponValue) or the gratuity checkbox dialog
 * rewrites those texts and totalValue in place, while switching takeout/delivery reloads and
 * rebuilds every table. The Next action checks the delivery minimum, puts the delivery flag,
 * coupon id and a tip read back from the gratuity text into the Order, and pushes OrderFragment.
 * Tapping an item row opens that item in NewMenuItemFragment with MODE_DEL, and the gratuity is
 * kept in shared preferences between pause and start.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.List;
import java.util.Scanner;

public class ConfirmFragment_TaxNotIncludeCharges extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Cart items from the latest load, in cursor order; null until the first load finishes. Item
	 * index i-1 belongs to table row number i.
	 */
	private OrderItem[] orderItems;
	private Order order;

	private TableLayout orderTable;
	private TableLayout orderTotalTable;
	private TableLayout orderCouponTable;

	/**
	 * Sum of the rows' stored total prices, before tax, charges or coupon.
	 */
	private double subTotal;
	private double taxRate;
	/**
	 * Food subtotal after any coupon, plus tax and charges, but never the gratuity; it is what the
	 * delivery minimum and the coupon filter are checked against.
	 */
	private double totalValue;
	/**
	 * Sum of the charges for the current takeout/delivery choice, as returned by
	 * displayOrderTotalTable; setCouponValue adds it back untaxed.
	 */
	private double totalChargeValue;

	/**
	 * Shown in onStart and dismissed in onLoadFinished.
	 */
	private ProgressDialog dialog;

	/**
	 * Value views of the Tax, SubTotal, Gratuity and Total rows, recorded by addTotalTableRow so
	 * coupon and gratuity changes can rewrite their text without rebuilding the table.
	 */
	private TextView col_TaxValue;
	private TextView col_SubTotalValue;
	private TextView col_GratuityValue;
	private TextView col_TotalValue;
	private TextView gratuity15TextView;
	private TextView gratuity20TextView;

	private List<Coupon> availableCoupons;
	/**
	 * -1 means no choice; it is passed to setSingleChoiceItems as the checked item, so the dialog
	 * reopens with the last choice marked.
	 */
	private int couponItemIndex = -1;// To hold coupon dialog selected index
	private TextView couponTextView;
	private Coupon selectedCoupon;
	/**
	 * Amount of the selected coupon, taken off the food subtotal before tax in setCouponValue; 0
	 * when none is chosen.
	 */
	private double couponValue;

	/**
	 * Gratuity in dollars, read in onStart and saved in onPause through ConfirmInfo, so it
	 * survives leaving this screen.
	 */
	private float gratuityValue;

	private static final String GRATUITY_VALUE_STATE = "GratuityValue";
	private SegmentedRadioGroup segmentRadio;
	private CheckBox checkbox_credit;
	/**
	 * True while the gratuity is not to be charged to the card; passed to the next screen.
	 */
	private boolean isTipCash = true;

	/** Table columns we are interested in **/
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
			"b_menus.i_active_period" };

	/**
	 * Tells addTotalTableRow which field receives the row's value view; CHARGE rows are not kept,
	 * since no later step rewrites them.
	 */
	private enum TextViewType {
		TAX, CHARGE, SUB_TOTAL, GRATUITY, TOTAL
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called and the Next and Back actions do not
		// appear.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.confirm, container, false);
	}

	@Override
	public void onStart() {

		// The progress dialog stays up until onLoadFinished dismisses it.
		dialog = ProgressDialog.show(getActivity(), "", "Loading. Please wait...", true);

		super.onStart();

		getActivity().setTitle("Confirm Order");

		// To retrieve shared preferences.
		gratuityValue = ConfirmInfo.getGratuityValue(Utility.getSharedPreferences(getActivity()));

		segmentRadio = (SegmentedRadioGroup) getView().findViewById(R.id.segmentTakeoutOrDelivery);
		segmentRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// totalValue is zero until a load has run, and the && stops before reading
				// orderItems, which is null until then. The reload rebuilds charges, totals and
				// coupons for the new mode.
				if (totalValue != 0 && orderItems.length > 0) {
					displayCouponTable();
					restartLoader();
				}
			}
		});

		// Order data is loaded on a background thread using a loader
		getActivity().getSupportLoaderManager().destroyLoader(0);
		// Destroying first means each start queries the cart again instead of reusing an earlier
		// loader's cursor, so onLoadFinished rebuilds the tables every time.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);

		// Initialize labels
		orderTable = (TableLayout) getView().findViewById(R.id.order_table);
		orderCouponTable = (TableLayout) getView().findViewById(R.id.order_coupon_table);
		orderTotalTable = (TableLayout) getView().findViewById(R.id.order_total_table);
		gratuity15TextView = (TextView) getView().findViewById(R.id.first_percent_txt);
		gratuity20TextView = (TextView) getView().findViewById(R.id.second_percent_txt);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore UI state from the savedInstanceState. The gratuity row exists only once a load has
		// finished; onStart reads the gratuity back from the preferences in any case.
		if (savedInstanceState != null && col_GratuityValue != null) {
			String gratuityString = savedInstanceState.getString(GRATUITY_VALUE_STATE);
			col_GratuityValue.setText(gratuityString);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here and read back in onStart.
		ConfirmInfo.setSharedPreferences(Utility.getSharedPreferences(getActivity()), gratuityValue);
	}

	private void restartLoader() {
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Inflates the confirm menu.
	 * @param menu The options menu in which you place your items.
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.confirm, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Processes any selected action.
	 * @param item The selected action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_next: {
				// 1 for delivery, 0 for takeout; stored on the order below.
				int isDelivery = 0;
				if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
					isDelivery = 1;
				}
				double minimumOrder = DBUtility.defaultDB(getActivity()).getMinimumOrder();
				// Only delivery has a minimum, compared against totalValue, which includes tax,
				// charges and coupon but not the gratuity. For example, a minimum of 15 with a
				// total of 12.40 shows the alert and stays on this screen.
				if (isDelivery == 1 && totalValue < minimumOrder) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Minimum Order")
							.setMessage("Minimum for delivery is $" + minimumOrder)
							.setCancelable(false)
							.setPositiveButton("OK", null)
							.create().show();
					return false;
				}
				OrderFragment orderFragment = new OrderFragment();
				Bundle args = new Bundle();

				order.setIsDelivery(isDelivery);
				// 0 stands for no coupon.
				int couponId = 0;
				if (selectedCoupon != null) {
					couponId = selectedCoupon.getCouponId();
				}
				order.setCouponId(couponId);// Set selected coupon id.
				// The gratuity text is always "$" plus a two-decimal number, so dropping the first
				// character leaves the amount, e.g. "$3.50" gives 3.50.
				String tipAmtString = col_GratuityValue.getText().toString().substring(1, col_GratuityValue.getText().length());
				// Read with the default locale, the one String.format wrote it with ("3,50" in some).
				double tipAmt = new Scanner(tipAmtString).nextDouble();
				order.setTipAmt(tipAmt);

				args.putParcelable("com.caldetro.tgexpress.order", order);

				orderFragment.setArguments(args);

				// Tells the next screen whether the gratuity is paid in cash or on the card.
				if (isTipCash) {
					args.putBoolean("com.caldetro.tgexpress.isTipCash", true);
				}
				else {
					args.putBoolean("com.caldetro.tgexpress.isTipCash", false);
				}

				mActivity.pushFragments("Menu", orderFragment, true, true);
				return true;
			}
			case R.id.menu_back:
				mActivity.popFragments();
				return true;
			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);

		}
	}

	// -----------------------------------------------------------------------------------
	// Loader callbacks
	// -----------------------------------------------------------------------------------

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads the items of the current cart.
		return new CursorLoader(getActivity(), RestaurantContentProvider.ORDER_ITEM_URI, ORDER_PROJECTION,
				"c_order_no = ?",
				new String[] { "cart"}, null);
	}

	/**
	 * Shows a dialog telling that no order items were found, then goes back.
	 */
	private void showItemNotFound() {
		// The OK handler pops this fragment, so an empty cart returns to the previous screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.orders_not_found))
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mActivity.popFragments();
					}
				});
		builder.create().show();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// An empty cursor shows the dialog but still builds the tables, with a zero subtotal and
		// tax, and dismisses the progress dialog at the end.
		if (cursor == null || cursor.getCount() == 0) {
			showItemNotFound();
			// With no cursor there are no columns to read.
			if (cursor == null) {
				dialog.dismiss();
				return;
			}
		}

		// Get the column indexes for frequently used columns
		int id_idx = cursor.getColumnIndex("_id");
		// Projection entries qualified with a table are looked up by their bare column names, and
		// the rowid by its _id alias.
		int i_menu_id_idx = cursor.getColumnIndex("i_menu_id");
		int c_menu_name_idx = cursor.getColumnIndex("c_menu_name");
		int i_item_no_idx = cursor.getColumnIndex("i_item_no");
		int c_item_name_idx = cursor.getColumnIndex("c_item_name");
		int c_item_description_idx = cursor.getColumnIndex("c_item_description");
		int n_unit_price_idx = cursor.getColumnIndex("n_unit_price");
		int c_item_option_idx = cursor.getColumnIndex("c_item_option");
		int i_quantity_idx = cursor.getColumnIndex("i_quantity");
		int c_selected_item_option_idx = cursor.getColumnIndex("c_selected_item_option");
		int n_item_toal_price_idx = cursor.getColumnIndex("n_item_total_price");
		int c_special_order_idx = cursor.getColumnIndex("c_special_order");
		int i_active_period_idx = cursor.getColumnIndex("i_active_period");

		// Remove existing TableRows (otherwise it will be added on top of existing)
		orderTable.removeAllViews();
		orderCouponTable.removeAllViews();
		orderTotalTable.removeAllViews();

		// Add table header and header separator
		MainUtils.addTableHeader(getActivity(), orderTable);
		MainUtils.addTableSeparator(getActivity(), orderTable);

		// Fill main info table. Row by row
		int i = 0;
		// Every load recomputes the sums from all rows, so they must start from zero rather than
		// add to the previous load.
		subTotal = 0;
		totalValue = 0;
		// The coupon row starts over as "Select item", so no coupon stays chosen.
		selectedCoupon = null;
		couponValue = 0;
		couponItemIndex = -1;
		// Sized from the row count; moveToPosition(-1) rewinds so every row is read even if the
		// cursor was moved before.
		orderItems = new OrderItem[cursor.getCount()];
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			OrderItem orderItem = new OrderItem(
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
			// i is incremented here, so rows are numbered from 1; openMenuItem subtracts 1 from
			// the clicked row's id to find the item.
			orderItems[i++] = orderItem;

			double price = cursor.getDouble(n_item_toal_price_idx);
			String optionAndInstruction = "";
			// With a chosen option the text is "[option] instruction", e.g. "[Large] No ice";
			// without one, the instruction alone, unless it is still the hint text.
			if (orderItem.getSelOptName(getActivity()).trim().length() > 0) {
				optionAndInstruction = String.format("[%s] %s", orderItem.getSelOptName(getActivity()),
						orderItem.getSpecialOrder());
			} else if (!"e.g. Please don't put MSG".equals(orderItem.getSpecialOrder())) {
				optionAndInstruction = orderItem.getSpecialOrder();
			}
			TableRow tr = MainUtils.addTableRow(getActivity(), orderTable, i, orderItem.getName(),
					optionAndInstruction, orderItem.getQuantity(), price);
			// The row's stored total price, not unit price times quantity, goes into the subtotal.
			subTotal += price;
			tr.setClickable(true);
			tr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openMenuItem(v.getId());
				}

			});
			MainUtils.addTableSeparator(getActivity(), orderTable);
		}

		taxRate = DBUtility.defaultDB(getActivity()).getTaxRate();
		// Tax is charged on the food subtotal only, e.g. a rate of 0.08 on 20.00 gives 1.60;
		// charges are added afterwards untaxed.
		double taxValue = taxRate * subTotal;
		totalChargeValue = displayOrderTotalTable(taxValue);

		// Called after the totals so the coupon filter sees the new totalValue.
		displayCouponTable();

		// Tip suggestions use the food subtotal alone, e.g. 20.00 gives "15% = $3.00" and "20% =
		// $4.00"; %% prints a literal percent sign.
		String gratuity15 = String.format("15%% = $%.2f", subTotal * 0.15);
		gratuity15TextView.setText(gratuity15);
		String gratuity20 = String.format("20%% = $%.2f", subTotal * 0.20);
		gratuity20TextView.setText(gratuity20);

		// Rebuilt on each load, so menu_next sends the current items and sums; the delivery flag,
		// coupon id and tip are set on it there.
		order = new Order(orderItems, subTotal, taxRate, taxValue, totalChargeValue,
				totalValue, 0.0, 0, 0, "cart");

		dialog.dismiss();
	}

	/**
	 * Builds rows in the order Tax, each charge, SubTotal, Gratuity, Total, and returns the charge
	 * sum. For example, subtotal 20.00, tax 1.60 and one 2.50 charge give a SubTotal of 24.10;
	 * with a 3.00 gratuity, Total shows 27.10 while totalValue stays 24.10.
	 */
	private double displayOrderTotalTable(double taxValue) {
		// Add order total table
		double chargePrice = 0.0;
		// Tax
		addTotalTableRow(getActivity(), orderTotalTable, false, "Tax:", taxValue, TextViewType.TAX);

		List<Charge> charges;
		// The charge list depends on the takeout or delivery choice.
		if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
			charges = DBUtility.defaultDB(getActivity()).getAllChargesForDelivery();
		}
		else {
			charges = DBUtility.defaultDB(getActivity()).getAllChargesForTakeout();
		}
		for (Charge charge : charges) {
			double chargeValue = charge.getChargePrice();
			chargePrice = chargePrice + chargeValue;
			addTotalTableRow(getActivity(), orderTotalTable, false, charge.getChargeName() + ":",
					chargeValue, TextViewType.CHARGE);
		}

		// SubTotal
		double subTotalTemp = subTotal + taxValue + chargePrice;
		addTotalTableRow(getActivity(), orderTotalTable, false, "SubTotal:", subTotalTemp,
				TextViewType.SUB_TOTAL);

		// Gratuity with checkbox and editBox
		addTotalTableRow(getActivity(), orderTotalTable, true, "Gratuity:", gratuityValue,
				TextViewType.GRATUITY);
		// totalValue leaves out the gratuity, as in setCouponValue; only the Total row adds it.
		totalValue = subTotalTemp;

		// Total
		addTotalTableRow(getActivity(), orderTotalTable, false, "Total:", totalValue + gratuityValue,
				TextViewType.TOTAL);

		return chargePrice;
	}
	
	/**
	 * Only logged-in users get a coupon row, and only when the coupon source returns at least one
	 * coupon for the current mode, totalValue and items.
	 */
	private void displayCouponTable(){
		// Add coupon table for logged-in users
		if (Login.isLogin(Utility.getSharedPreferences(getActivity()))) {
			// Filter the list of coupons to what the order will match
			if (segmentRadio.getCheckedRadioButtonId() == R.id.radioDelivery) {
				availableCoupons = CouponDataSource.defaultCoupon(getActivity())
						.getBothCouponTypeForDelivery(totalValue, orderItems);
			}
			else {
				availableCoupons = CouponDataSource.defaultCoupon(getActivity())
						.getBothCouponTypeForTakeout(totalValue, orderItems);
			}

			if (availableCoupons.size() > 0) {
				// Coupon title
				addCouponTableRow(getActivity(), orderCouponTable, "Select item");
				MainUtils.addTableSeparator(getActivity(), orderCouponTable);
			}
		}
	}

	/**
	 * couponTextView is repointed to this row's detail text. The button opens a single-choice
	 * dialog whose choice takes effect at once; Close keeps it and Clear Selected removes it.
	 */
	private TableRow addCouponTableRow(Context context, TableLayout tl, String value) {
		TableRow tr = new TableRow(context);
		tr.setPadding(0, 10, 0, 10);
		tl.addView(tr);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.confirm_coupon_list, null);
		LinearLayout ll = (LinearLayout)vg.findViewById(R.id.ll_confirm_coupon);
		Button couponButton = (Button) vg.findViewById(R.id.coupon_button);
		couponTextView = (TextView) vg.findViewById(R.id.cl_coupon_detail);

		tr.addView(ll);

		couponButton.setText("Coupon");
		couponButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String[] couponNames = CouponDataSource.defaultCoupon(getActivity()).getCouponNames(availableCoupons);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Available Coupons");
				builder.setIcon(R.drawable.ic_home);
				builder.setSingleChoiceItems(couponNames, couponItemIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// The totals are recomputed as soon as a coupon is tapped, before
								// the dialog is closed.
								couponItemIndex = item;
								selectedCoupon = availableCoupons.get(item);
								couponTextView.setText(selectedCoupon.getDescription());
								couponValue = selectedCoupon.getCouponValue();
								setCouponValue();
							}
						});
				builder.setPositiveButton("Close", null);
				builder.setNegativeButton("Clear Selected",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ListView lv = ((AlertDialog)dialog).getListView();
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
		couponTextView.setText(value);
		tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		return tr;
	}

	/**
	 * Takes the coupon off the food subtotal before tax. For example, subtotal 20.00, coupon 5.00
	 * and rate 0.08 give 15.00 plus 1.20 tax plus 2.50 charges, 18.70, and Total shows 18.70 plus
	 * the gratuity. It writes to the views recorded by the last displayOrderTotalTable.
	 */
	private void setCouponValue() {
		// New calculation for all values when coupon applied
		double subTotalTemp = subTotal - couponValue;
		double taxValue = taxRate * subTotalTemp;
		subTotalTemp = subTotalTemp + taxValue + totalChargeValue;

		totalValue = subTotalTemp;
		String valueString = String.format("$%.2f", taxValue);
		col_TaxValue.setText(valueString);
		valueString = String.format("$%.2f", subTotalTemp);
		col_SubTotalValue.setText(valueString);
		valueString = String.format("$%.2f", totalValue + gratuityValue);
		col_TotalValue.setText(valueString);
	}

	/**
	 * Inflates one label/value row. checkbox_credit is reassigned on each call and is visible only
	 * on the gratuity row, where checking it prompts for a card gratuity.
	 */
	private TableRow addTotalTableRow(Context context, TableLayout tl, boolean isGratuity, String title,
			double value, TextViewType textViewType) {
		TableRow tr = new TableRow(context);
		tr.setPadding(0, 0, 0, 0);
		tl.addView(tr);

		TextView col_Title;
		TextView col_Value;
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.confirm_total_list, null);
		RelativeLayout rl = (RelativeLayout) vg.findViewById(R.id.rl_confirm_total);
		checkbox_credit = (CheckBox) vg.findViewById(R.id.checkBox_credit);
		col_Title = (TextView) vg.findViewById(R.id.col_title);

		tr.addView(rl);
		// The row takes the order table's current width and a fixed height of 55.
		int orderTableWidth = orderTable.getWidth();
		rl.setLayoutParams(new TableRow.LayoutParams(orderTableWidth, 55));
		col_Title.setText(title);

		if (isGratuity) {
			col_Value = (TextView) vg.findViewById(R.id.col_value);
			String valueString = String.format("$%.2f", value);
			col_Value.setText(valueString);

			// Checked before the listener is attached, so a restored gratuity marks the box
			// without opening the prompt.
			if (value > 0) {
				checkbox_credit.setChecked(true);
				isTipCash = false;
			}

			checkbox_credit.setVisibility(View.VISIBLE);
			checkbox_credit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						isTipCash = false;
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle("Gratuity");
						alert.setMessage("Please put the amount of gratuity you would like to be charged to your credit card.");
						// Set an EditText view to get user input
						final EditText input = new EditText(getActivity());
						input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
						alert.setView(input);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String valueString = input.getText().toString();
								try {
									// For example, "4.5" sets 4.50 and Total becomes totalValue
									// plus 4.50; entering 0 unchecks the box and counts the tip as
									// cash.
									gratuityValue = Float.parseFloat(valueString);
									if (gratuityValue == 0) {
										buttonView.setChecked(false);
										isTipCash = true;
									}
									valueString = String.format("$%.2f", gratuityValue);
									col_GratuityValue.setText(valueString);
									double totalValueTemp = totalValue + gratuityValue;
									valueString = String.format("$%.2f", totalValueTemp);
									col_TotalValue.setText(valueString);
								} catch (NumberFormatException nfe) {
									// Empty or unparsable input resets the gratuity to zero,
									// unchecks the box and counts the tip as cash.
									buttonView.setChecked(false);
									isTipCash = true;
									valueString = "$0.00";
									gratuityValue = 0;
									col_GratuityValue.setText(valueString);
									valueString = String.format("$%.2f", totalValue);
									col_TotalValue.setText(valueString);
								}
							}
						});
						alert.show();
					} else {
						// Unchecking drops the gratuity to zero and sets Total back to totalValue.
						isTipCash = true;
						checkbox_credit.setChecked(false);
						String valueString = "$0.00";
						gratuityValue = 0;
						col_GratuityValue.setText(valueString);
						valueString = String.format("$%.2f", totalValue);
						col_TotalValue.setText(valueString);
					}
				}
			});
		} else {
			col_Value = (TextView) vg.findViewById(R.id.col_value);
			String valueString = String.format("$%.2f", value);
			col_Value.setText(valueString);
			checkbox_credit.setVisibility(View.INVISIBLE);
		}

		switch (textViewType){
		case TAX:
			col_TaxValue = col_Value;
			break;
		case SUB_TOTAL:
			col_SubTotalValue = col_Value;
			break;
		case GRATUITY:
			col_GratuityValue = col_Value;
			break;
		case TOTAL:
			col_TotalValue = col_Value;
			break;
		}

		return tr;
	}
	private void openMenuItem(int id) {

		NewMenuItemFragment newMenuItemFragment = new NewMenuItemFragment();
		Bundle args = new Bundle();
		args.putInt("com.caldetro.tgexpress.menuitemmode", NewMenuItemFragment.MODE_DEL);
		// Row ids start at 1 and items at index 0, hence id - 1.
		args.putParcelable("com.caldetro.tgexpress.restaurantmenuitem", order.getItem(id - 1));
		newMenuItemFragment.setArguments(args);
		mActivity.pushFragments("Menu", newMenuItemFragment, true, true);
	}
}
