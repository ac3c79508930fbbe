/*
 * Shows the receipt for one order that arrives in the fragment arguments: header fields, one table
 * row per item, an optional coupon line and a totals table. onStart rebuilds every table from
 * scratch. The totals table is built later through a Handler post, because its rows are sized from
 * the item table's measured width. The options menu depends on the history flag. From the reuse
 * action, a confirmation dialog leads to reuseOrder, which swaps the cart contents for this
 * order's items and opens the confirm screen.
 */
package com.caldetro.tgexpress.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.datasource.OrderItemDataSource;
import com.caldetro.tgexpress.model.Charge;
import com.caldetro.tgexpress.model.Coupon;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.util.DBUtility;
import com.caldetro.tgexpress.util.MainUtils;

import java.util.List;

public class SummaryFragment extends BaseFragment {
	/**
	 * Argument keys. The order number, time and orderer name are strings, the Order is a
	 * Parcelable, and the history flag is a boolean that switches both the title and the menu
	 * resource.
	 */
	public static final String KEY_ORDER_NO = "com.caldetro.tgexpress.order_no";
	public static final String KEY_ORDER_TIME = "com.caldetro.tgexpress.order_time";
	public static final String KEY_ORDER_NAME = "com.caldetro.tgexpress.order_name";
	public static final String KEY_ORDER = "com.caldetro.tgexpress.order";
	public static final String KEY_HISTORY = "com.caldetro.tgexpress.history";
	/**
	 * Created in onStart on the main thread, so anything posted to it runs on the UI thread.
	 */
	private Handler guiThread;
    private Order order;
    private TableLayout orderItemTable;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Without this call, onCreateOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
        
        return inflater.inflate(R.layout.summary, container, false);
    }
	
	@Override
    public void onStart() {
        super.onStart(); 

        // The arguments must be set before the fragment starts; a null Bundle would throw on the
        // first lookup.
        Bundle args = getArguments();
        guiThread = new Handler();        
        
        getActivity().setTitle(args.getBoolean(KEY_HISTORY, false)?"History":"Summary");

        TextView tvReceiptNo = (TextView) getView().findViewById(R.id.receipt_no);
        tvReceiptNo.setText(args.getString(KEY_ORDER_NO));

        TextView tvReceiptDate = (TextView) getView().findViewById(R.id.receipt_date);
        tvReceiptDate.setText(args.getString(KEY_ORDER_TIME));

        TextView tvOrderedBy = (TextView) getView().findViewById(R.id.ordered_by);
        tvOrderedBy.setText(args.getString(KEY_ORDER_NAME));
                    		
		orderItemTable = (TableLayout) getView().findViewById(R.id.order_table);
		// onStart runs each time the fragment becomes visible again. Clearing first keeps the
		// header and rows from being added twice.
		orderItemTable.removeAllViews();
		MainUtils.addTableHeader(getActivity(), orderItemTable);        
		MainUtils.addTableSeparator(getActivity(), orderItemTable);
		
        // KEY_ORDER is required; a missing order throws at order.size() below.
        order = args.getParcelable(KEY_ORDER);
		
		for (int i = 0; i < order.size(); i++) {
			OrderItem item = order.getItem(i);

			// Add to details table
			MainUtils.addTableRow(getActivity(), orderItemTable, i + 1, item.getName(), item.getSelOptName(getActivity()), item.getQuantity(), item.getTotalPrice());
            MainUtils.addTableSeparator(getActivity(), orderItemTable);					
		}				
		// A coupon id of 0 means no coupon was used, and the coupon table is then left untouched.
		if(order.getCouponId() != 0)
        {
            TableLayout orderCouponTable = (TableLayout) getView().findViewById(R.id.order_coupon_table);
            orderCouponTable.removeAllViews();
            addCouponTableRow(getActivity(), order.getCouponId(), orderCouponTable);
            MainUtils.addTableSeparator(getActivity(), orderCouponTable);

        }
		// Deferred to a later main-thread message. addTotalTableRow reads orderItemTable's
		// measured width, which stays 0 until the table has been through a layout pass.
		guiThread.post(new Runnable() {
            @Override
            public void run() {
               displayOrderTotalTable(order); 
            }
        });				
    }
	
    /**
     * Fills the totals table in a fixed order: sub total, one row per charge, tax, gratuity, then
     * total.
     */
    private void displayOrderTotalTable(Order order)
    {
        int screenWidth;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		
		TableLayout orderTotalTable = (TableLayout) getView().findViewById(R.id.order_total_table);
		orderTotalTable.removeAllViews();
		addTotalTableRow(getActivity(), orderTotalTable, "Sub Total:", order.getSubTotal(), screenWidth);
		List<Charge> lstCharges;
		// Only an isDelivery of exactly 1 selects delivery charges; 0 or any other value gets the
		// takeout charges.
		if (order.getIsDelivery() == 1){
			lstCharges = DBUtility.defaultDB(getActivity()).getAllChargesForDelivery();
		} else {
			lstCharges = DBUtility.defaultDB(getActivity()).getAllChargesForTakeout();
		}
        for (Charge charge : lstCharges) {
    		addTotalTableRow(getActivity(), orderTotalTable, charge.getChargeName() + ":", charge.getChargePrice(), screenWidth);                		                	
        }
		    		
		// The tax percent is held as a fraction, so 0.25 is labelled "Tax 25.00%:".
		addTotalTableRow(getActivity(), orderTotalTable, String.format("Tax %.2f%%:", order.getTaxPercent() * 100.0), order.getTaxAmt(), screenWidth);
		addTotalTableRow(getActivity(), orderTotalTable, "Gratuity:", order.getTipAmt(), screenWidth);
		// The gratuity is added on top of getTotal, so a total of 20.00 with a tip of 3.00 shows
		// 23.00.
		double grandTotal = order.getTotal() + order.getTipAmt();
		addTotalTableRow(getActivity(), orderTotalTable, "Total:", grandTotal, screenWidth);
    }
	
	/**
	 * Adds one label/amount row to table, inflated from a layout and formatted to two decimals, so
	 * 4.5 prints as "$4.50".
	 */
	private void addTotalTableRow(Context context, TableLayout table, String title, double value, int rowWidth)
	{
        TableRow tableRow = new TableRow(context);
        tableRow.setPadding(0, 0, 0, 0);
        table.addView(tableRow);	
		
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup confirm_total = (ViewGroup) li.inflate(R.layout.confirm_total_list, null);
        RelativeLayout rlConfirmTotal = (RelativeLayout) confirm_total.findViewById(R.id.rl_confirm_total);

		TextView title_col1 = (TextView) confirm_total.findViewById(R.id.col_title);

		tableRow.addView(rlConfirmTotal);
		// Every total row takes the item table's width so the amounts line up under the receipt.
		int receiptWidth = orderItemTable.getMeasuredWidth();
		// Five pixels taller than the order table dimension, so a 40px dimension gives 45px rows.
		int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.order_table_height) + 5;
		rlConfirmTotal.setLayoutParams(new TableRow.LayoutParams(receiptWidth, rowHeight));

		title_col1.setText(title);
		TextView value_col2 = (TextView) confirm_total.findViewById(R.id.col_value);
		value_col2.setText(String.format("$%.2f", value));		
	}	
	
	/**
	 * Adds a single "Used coupon: ..." line; the description comes from the coupon store by id.
	 */
	private void addCouponTableRow(Context context, int couponId, TableLayout orderCouponTable)
	{
		TableRow tblRow = new TableRow(context);
		tblRow.setPadding(20, 10, 0, 10);
		orderCouponTable.addView(tblRow);

		LinearLayout llayout = new LinearLayout(context);
		llayout.setOrientation(LinearLayout.HORIZONTAL);
		tblRow.addView(llayout);
		CouponDataSource couponDataSource = CouponDataSource.defaultCoupon(context);
		// The coupon must exist for this id; a null result throws at getDescription below.
		Coupon coupon = couponDataSource.getCoupon(couponId);
		TextView couponTextView = new TextView(context);

        String text = String.format("Used coupon: %s", coupon.getDescription());
		couponTextView.setText(text);
		couponTextView.setTextColor(context.getResources().getColor(R.color.label_text));
		llayout.addView(couponTextView);
	}	
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// The history flag chooses between two menu resources, so which of the items below can
    	// appear depends on how this screen was opened.
    	if (getArguments().getBoolean(KEY_HISTORY, false))
            inflater.inflate(R.menu.summary_history, menu);
    	else 
            inflater.inflate(R.menu.summary, menu);  		
    	
    	super.onCreateOptionsMenu(menu, inflater);        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) {    	
    		// Reuse and back-to-history only break, so the superclass still decides their return
    		// value; back-to-menu returns true right away.
    		case R.id.menu_reuse_order:
    			confirmReuseOrder();
    			break;         			
    		case R.id.menu_back_to_menu:
    			mActivity.popFragments(0);
    			return true;
    		case R.id.menu_back_to_history:
    			mActivity.popFragments();
    			break;        			
    		}

		return super.onOptionsItemSelected(item);
    }	
    
    private void confirmReuseOrder() {
		Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so only the yes or no buttons close the dialog; only yes reaches
		// reuseOrder.
		builder.setTitle("Reuse This Order")
				.setMessage(                        
                        "The existing items in the cart will be deleted, Are you sure to reuse this order instead?")
				.setCancelable(false)
				.setPositiveButton(resources.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								reuseOrder();
							}
						})
				.setNegativeButton(resources.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}
    private void reuseOrder(){
        // Read before the cart is touched; it names the order whose items are copied.
        String orderNo= order.getOrderNo();
        // Deletion runs first. Run after the copy, it could also remove the rows just copied into
        // the cart.
        OrderItemDataSource.defaultOrderItem(getActivity()).deleteOrderItem();
        OrderItemDataSource.defaultOrderItem(getActivity()).copyOrderItemToTheCart(orderNo);
        // Opens the confirm screen on the History stack so the copied cart can be reviewed.
        mActivity.pushFragments("History",new ConfirmFragment(), true, true);
    }
}
