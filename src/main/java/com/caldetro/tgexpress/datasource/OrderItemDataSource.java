/*
 * Reads, clears and refills the cart, which is the set of order_item rows whose c_order_no is
 * 'cart'. The read joins those rows with b_menus and b_menus_items and maps each result row to an
 * OrderItem. It runs on a database handle that the caller supplies. The delete and copy methods
 * instead reopen the shared database field as writable and close it once their statement has run.
 */
package com.caldetro.tgexpress.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class OrderItemDataSource {
	
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;
	private Context context;
	/**
	 * Cached by defaultOrderItem on its first call. Later calls return this same instance and
	 * ignore the context they pass in.
	 */
	private static OrderItemDataSource _defaultOrderItem;

	public OrderItemDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
		this.context = context;
	}
	/**
	 * Leaves dbHelper and context unset. This fits getAllOrderingItem, which queries the database
	 * passed to it rather than the field.
	 */
	public OrderItemDataSource() {
	}

    public static OrderItemDataSource defaultOrderItem(Context context) {
        if (_defaultOrderItem == null) {
             _defaultOrderItem = new OrderItemDataSource(context);
        }
        return _defaultOrderItem;
    }

	/**
	 * The null check covers a close before any reopen has assigned the field.
	 */
	public void close() {
		if (database != null ) {
			database.close();
		}
	}
	/**
	 * Closes the previous handle before building a new helper, so the field only ever holds the
	 * newest connection.
	 */
	public void reopenWritable() {
		close();
	   dbHelper = new DataBaseHelper(context);
	   database = dbHelper.getWritableDatabase();
	}	
	public void reopenReader() { 
		close(); 
		dbHelper = new DataBaseHelper(context); 
		database = dbHelper.getReadableDatabase(); 
	}
	private static final String COL_ID = "_id";
	private static final String COL_MENUID = "i_menu_id";
	private static final String COL_MENU_NAME = "c_menu_name";
	private static final String COL_ITEM_NO = "i_item_no";
	private static final String COL_ITEM_NAME = "c_item_name";
	private static final String COL_ITEM_DESCRIPTION = "c_item_description";
	private static final String COL_PRICE = "n_unit_price";
	private static final String COL_ITEM_OPTION = "c_item_option";
	private static final String COL_ITEM_QUANTITY = "i_quantity";
	private static final String COL_SELECTED_ITEM_OPTION = "c_selected_item_option";
	private static final String COL_TOTAL_PRICE = "n_item_total_price";
	private static final String COL_SPECIAL_ORDER = "c_special_order";
	private static final String COL_ACTIVE_PERIOD ="i_active_period";
	private static final String TABLE_ORDERITEM = "order_item";
	/**
	 * Listing the tables with commas gives an inner join, and the conditions in selection narrow
	 * it down.
	 */
	private static final String TABLE_ORDERITEM_MIX = "order_item, b_menus, b_menus_items";
	
	/**
	 * rowid is aliased to _id so the COL_ID lookup finds it. The table prefixes pick which joined
	 * table supplies each column, and the result columns keep their bare names.
	 */
	private static final String[] ORDER_PROJECTION = {
		TABLE_ORDERITEM + ".rowid _id",
		"b_menus." + COL_MENUID,
		COL_MENU_NAME,
		"b_menus_items." + COL_ITEM_NO,
		COL_ITEM_NAME,
		COL_ITEM_DESCRIPTION,
		COL_PRICE,
		COL_ITEM_OPTION,
		COL_ITEM_QUANTITY,
		COL_SELECTED_ITEM_OPTION,
		COL_TOTAL_PRICE,
		COL_SPECIAL_ORDER,
		"b_menus." + COL_ACTIVE_PERIOD
	};
	/**
	 * Matches each order_item row to its menu by menu id, and to its menu item by both menu id and
	 * item number. Only cart rows are kept.
	 */
	private String selection = TABLE_ORDERITEM + "." + COL_MENUID + " = b_menus." + COL_MENUID
								+ " AND " + TABLE_ORDERITEM + "." + COL_MENUID + " = b_menus_items." + COL_MENUID +
								" AND " + TABLE_ORDERITEM + "." + COL_ITEM_NO + " = b_menus_items." + COL_ITEM_NO +
								" AND c_order_no = 'cart' ";
	/**
	 * Sorts the cart by menu, then by item number inside each menu.
	 */
	private String orderBy = TABLE_ORDERITEM + "." + COL_MENUID + ", " + TABLE_ORDERITEM + "." + COL_ITEM_NO + " ";
	
	/**
	 * Returns all cart items joined with their menu data
	 */
	public List<OrderItem> getAllOrderingItem(SQLiteDatabase database) {
		List<OrderItem> orderItems = new ArrayList<OrderItem>();
		// Uses the parameter, which hides the field, so the caller must open and close it. On an
		// empty result isAfterLast is already true, and the method returns an empty list.
		Cursor cursor = database.query( TABLE_ORDERITEM_MIX, ORDER_PROJECTION, selection, null, null, null, orderBy);
		cursor.moveToFirst();
		while( !cursor.isAfterLast() ) {
			OrderItem  orderItem = cursorToOrderItem(cursor);
			orderItems.add(orderItem);
		    cursor.moveToNext();
		}
		cursor.close();
		return orderItems;
	}

	// delete the order items in the cart
	public boolean deleteOrderItem() {
		reopenWritable();
		int numberOfRecords;
		// Returns false when the cart was already empty, because zero rows were deleted.
		String whereClause = String.format("c_order_no = 'cart' ");	
		numberOfRecords = database.delete( TABLE_ORDERITEM, whereClause, null );
		close();
		return  numberOfRecords > 0;
	} 

	// copy the order items of a past order into the cart
	public void copyOrderItemToTheCart(String orderNo) {
		reopenWritable();		
		// Copies every row of orderNo into the cart with i_seq set to 0, and orderNo is bound as a
		// parameter. Rows already in the cart are kept, so call deleteOrderItem first to replace
		// them.
		String sqlQuery = "INSERT INTO order_item (c_order_no, i_seq, i_menu_id, i_item_no,i_price_no, n_unit_price, i_quantity, n_item_total_price," +
				"c_special_order, c_selected_item_option) " +
				"SELECT 'cart' as c_order_no,0 as i_seq, i_menu_id, i_item_no,i_price_no, n_unit_price, i_quantity, n_item_total_price," +
				"c_special_order, c_selected_item_option " +
				"FROM order_item " +
				"WHERE c_order_no = ?";
		try {
			database.execSQL(sqlQuery, new Object[] { orderNo });
		} catch ( SQLiteException e) {
			// The error is only logged. The connection is still closed, and the caller gets no
			// sign that the copy failed.
			Log.d("TGExpress", String.format("copyOrderItemToTheCart - SQLiteException is :%s", e.getMessage()));
		}
		close();
	}
	
	//build order items based on the records from cursor
	private OrderItem  cursorToOrderItem (Cursor cursor) {

		// Looks each column up by its bare name, which works only because the projection returns
		// unprefixed names. Both price columns are read as doubles.
		OrderItem 	orderItem = new OrderItem(
				cursor.getInt(getIndexOfColumn(cursor, COL_ID)),
				cursor.getInt(getIndexOfColumn(cursor, COL_MENUID)),
				cursor.getString(getIndexOfColumn(cursor, COL_MENU_NAME)),
				cursor.getInt(getIndexOfColumn(cursor, COL_ITEM_NO)),
				cursor.getString(getIndexOfColumn(cursor, COL_ITEM_NAME)),
				cursor.getString(getIndexOfColumn(cursor, COL_ITEM_DESCRIPTION)),
				cursor.getDouble(getIndexOfColumn(cursor, COL_PRICE)),
				cursor.getString(getIndexOfColumn(cursor, COL_ITEM_OPTION)),
				cursor.getInt(getIndexOfColumn(cursor, COL_ITEM_QUANTITY)),
				cursor.getString(getIndexOfColumn(cursor, COL_SELECTED_ITEM_OPTION)),
				cursor.getDouble(getIndexOfColumn(cursor, COL_TOTAL_PRICE)),
				cursor.getString(getIndexOfColumn(cursor, COL_SPECIAL_ORDER)),
				cursor.getString(getIndexOfColumn(cursor, COL_ACTIVE_PERIOD))
				);
		return orderItem;
	}
	// get column index
	private int getIndexOfColumn(Cursor cursor, String column) {
		return cursor.getColumnIndex(column);
	}	

}
