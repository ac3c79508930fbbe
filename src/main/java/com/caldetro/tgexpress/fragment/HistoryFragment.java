/*
 * Lists the ten most recent orders from the content provider as table rows and opens an order's
 * summary when its row is tapped. A CursorLoader queries ORDER_MAIN_URI newest first, and
 * onLoadFinished rebuilds the whole table, header included, from that cursor. Each row keeps its
 * order's values. Its click handler queries the order's items by order number, builds an Order
 * parcel and pushes a SummaryFragment marked as history. onStart and the refresh item both destroy
 * loader 0 before calling initLoader, so each one runs a fresh query instead of reusing the last
 * cursor.
 */
package com.caldetro.tgexpress.fragment;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.tgexpress.R;
import com.caldetro.tgexpress.base.BaseFragment;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.util.MainUtils;

public class HistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * SQLite formats d_order_date as month/day/year with 24-hour time under the alias order_date,
	 * which onLoadFinished reads. Sorting still uses the raw d_order_date column.
	 */
	private static final String ORDER_MAIN_PROJECTION[] = new String[] {
    	"rowid _id", "c_order_no", 
    	"strftime('%m/%d/%Y %H:%M', d_order_date) as order_date", "n_customer_total", "c_rcv_name", 
    	"n_sub_total", "n_tax_percent", "n_tax_amt", "n_charge_amt", 
    	"n_tip_amt", "CouponID", "b_is_delivered"
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.history, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Load order history
    	getActivity().setTitle("Order History");
    	// Destroying the loader first makes initLoader create a new one and query again.
    	// initLoader alone would return the previous results.
    	getActivity().getSupportLoaderManager().destroyLoader(0);
    	getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// There is no selection, so every order is returned, newest first, and the loop's first
		// ten rows are the latest ones.
		return new CursorLoader(
    			getActivity(), RestaurantContentProvider.ORDER_MAIN_URI,
        		ORDER_MAIN_PROJECTION, null, null, "d_order_date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		TextView noHistoryTextView = (TextView) getView().findViewById(R.id.noHistoryText);
		
		// An empty cursor only makes the no-history text visible.
		if (data.getCount() > 0) {
			noHistoryTextView.setVisibility(View.GONE);
			
			// Column indexes are looked up by name once, before the loop.
			int order_date_idx = data.getColumnIndex("order_date");
			int c_order_no_idx = data.getColumnIndex("c_order_no");
			int n_customer_total_idx = data.getColumnIndex("n_customer_total");
			int c_rcv_name_idx = data.getColumnIndex("c_rcv_name");
			int n_sub_total_idx = data.getColumnIndex("n_sub_total");
			int n_tax_percent_idx = data.getColumnIndex("n_tax_percent");
			int n_tax_amt_idx = data.getColumnIndex("n_tax_amt");
			int n_charge_amt_idx = data.getColumnIndex("n_charge_amt");
			int n_tip_amt_idx = data.getColumnIndex("n_tip_amt");
			int couponid_idx = data.getColumnIndex("CouponID");
			int b_delivery_idx = data.getColumnIndex("b_is_delivered");
			
			TableLayout table = (TableLayout) getView().findViewById(R.id.history_table);
	    		
			// Removes rows from an earlier load so a reload does not append duplicates.
			table.removeAllViewsInLayout();
		
			// This is a pixel size, which setTextSize with COMPLEX_UNIT_PX applies unscaled.
			int textSizeValue = getActivity().getResources().getDimensionPixelSize(R.dimen.confirm_text_size);
			Log.d("TGExpress", "HistoryFragment - textSizeValue: " + textSizeValue);
			
			addHeader(table, textSizeValue);
	
			MainUtils.addTableSeparator(getActivity(), table);
			
			// Rewinds the cursor so the first moveToNext lands on row 0, even if the cursor was
			// moved earlier.
			data.moveToPosition(-1);
			
			// Show at most the 10 most recent orders
			for (int i = 0; data.moveToNext() && i < 10; i++) {
				TableRow row = new TableRow(getActivity());
				row.setPadding(0, 10, 0, 10);
				table.addView(row);
			
				final String orderDate = data.getString(order_date_idx);
				TextView tv = new TextView(getActivity());
				tv.setText(orderDate);
				tv.setPadding(3, 0, 20, 0);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
		        tv.setTextColor(getResources().getColor(R.color.label_text));
				row.addView(tv);
		            
				final String orderNo = data.getString(c_order_no_idx);
				
				tv = new TextView(getActivity());
				tv.setText(orderNo);
				tv.setPadding(0, 0, 10, 0);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
		        tv.setTextColor(getResources().getColor(R.color.label_text));
				row.addView(tv);
		 
				// The shown amount is the customer total plus the tip, so 20.00 and 3.00 show as
				// 23.00. The Order built on click still gets the total without the tip.
				final double total = data.getDouble(n_customer_total_idx);
				double tip = data.getDouble(n_tip_amt_idx);
				double grandTotal = total + tip;
				
				TextView tvTotalAmount = new TextView(getActivity());
				tvTotalAmount.setText(MainUtils.toString(grandTotal));
				tvTotalAmount.setPadding(0, 0, 10, 0);
				tvTotalAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
				tvTotalAmount.setTextColor(getResources().getColor(R.color.label_text));
				row.addView(tvTotalAmount);	
							
				// Each value is captured as a final so that this row's click listener keeps it
				// after the cursor moves on.
				final String rcvName = data.getString(c_rcv_name_idx);
				final double subTotal = data.getDouble(n_sub_total_idx);
				final double taxPercent = data.getDouble(n_tax_percent_idx); 
				final double taxAmt = data.getDouble(n_tax_amt_idx);  
				final double deliveryCharge = data.getDouble(n_charge_amt_idx); 
				final double tipAmt = data.getDouble(n_tip_amt_idx); 
				final int couponId = data.getInt(couponid_idx);
				final int isDelivery = data.getInt(b_delivery_idx); 
				
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Runs synchronously when the row is tapped. It selects the order's items
						// with ConfirmFragment's projection, filtered by this row's order number.
						Cursor c = HistoryFragment.this.getActivity().getContentResolver().query(
		    					RestaurantContentProvider.ORDER_ITEM_URI, 
		    					ConfirmFragment.ORDER_PROJECTION, 
		    					"c_order_no = ?", 
		    					new String[] {orderNo}, 
		    					null);
					
						int id_idx = c.getColumnIndex("_id");
						int i_menu_id_idx = c.getColumnIndex("i_menu_id"); 
						int c_menu_name_idx = c.getColumnIndex("c_menu_name"); 
						int i_item_no_idx = c.getColumnIndex("i_item_no"); 
						int c_item_name_idx = c.getColumnIndex("c_item_name"); 
						int c_item_description_idx = c.getColumnIndex("c_item_description"); 
						int n_unit_price_idx = c.getColumnIndex("n_unit_price"); 
						int c_item_option_idx = c.getColumnIndex("c_item_option"); 
						int i_quantity_idx = c.getColumnIndex("i_quantity");
						int c_selected_item_option_idx = c.getColumnIndex("c_selected_item_option");
						int n_item_total_price_idx = c.getColumnIndex("n_item_total_price");
						int c_special_order_idx = c.getColumnIndex("c_special_order");
				
						// The array is sized to the item count, so each cursor row fills exactly
						// one slot as i advances.
						OrderItem[] items = new OrderItem[c.getCount()];

						int i = 0;
						c.moveToPosition(-1);
						while (c.moveToNext()) {
		            	
							OrderItem item = new OrderItem(
									c.getInt(id_idx), c.getInt(i_menu_id_idx), c.getString(c_menu_name_idx), 
									c.getInt(i_item_no_idx), c.getString(c_item_name_idx), c.getString(c_item_description_idx),
									c.getDouble(n_unit_price_idx), c.getString(c_item_option_idx), c.getInt(i_quantity_idx), 
									c.getString(c_selected_item_option_idx), c.getDouble(n_item_total_price_idx), 
									c.getString(c_special_order_idx), "");
							items[i] = item;
							i++;
						}
						c.close();
						
						SummaryFragment summaryFragment = new SummaryFragment();

						Bundle args = new Bundle();
						args.putString("com.caldetro.tgexpress.order_no", orderNo);
						args.putString("com.caldetro.tgexpress.order_time", orderDate);
						args.putString("com.caldetro.tgexpress.order_name", rcvName);
						// The Order is built only from values captured for this row plus the items
						// just read.
						args.putParcelable("com.caldetro.tgexpress.order", new Order(items, subTotal, taxPercent,
			            		taxAmt, deliveryCharge, total, tipAmt, couponId, isDelivery, orderNo));
			            // Marks that the summary is opened from the history list.
			            args.putBoolean("com.caldetro.tgexpress.history", true);
			            summaryFragment.setArguments(args);
			            
				        mActivity.pushFragments("History", summaryFragment, true, true);
					}
				});
				
				// A separator follows every order row, just as one follows the header.
				MainUtils.addTableSeparator(getActivity(), table);
			}
		} else {
			noHistoryTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * There is nothing to release, because the table rows hold copied values and not the cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Builds bold title cells for the three data columns. The date and price cells use the same
	 * padding as the data rows.
	 */
	private void addHeader(TableLayout table, int textSizeValue) {
		TableRow row = new TableRow(getActivity());
        row.setPadding(0, 10, 0, 10);
        
        table.addView(row);
           
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.date);
        tv.setPadding(3, 0, 20, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.title_text));
        row.addView(tv);
            
        tv = new TextView(getActivity());
        tv.setText(R.string.order_no);
        tv.setPadding(5, 0, 10, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.title_text));
        row.addView(tv);
        
        tv = new TextView(getActivity());
        tv.setText(R.string.price);
        tv.setPadding(0, 0, 10, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(getResources().getColor(R.color.title_text));
        row.addView(tv);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh : 
			// Same destroy-then-init as onStart, which forces a fresh query.
			getActivity().getSupportLoaderManager().destroyLoader(0);
	    	getActivity().getSupportLoaderManager().initLoader(0, null, this);
			break;
		default:
		}
		// Every item, refresh included, is still passed to the base class.
		return super.onOptionsItemSelected(item);
	}
}
