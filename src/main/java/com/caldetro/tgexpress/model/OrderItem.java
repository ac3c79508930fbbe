/*
 * Extends a menu item with the details of one ordered line: a row id, quantity, the chosen
 * options, the line total and a special-request note. The chosen options are kept as a string that
 * getOptName passes as the selection clause of a content-provider query and turns into a
 * comma-joined list of option names. Parcelling writes the parent's fields first and then this
 * class's own, and the Parcel constructor reads them back in the same order.
 */
package com.caldetro.tgexpress.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;

public class OrderItem extends RestaurantMenuItem {

	private int id;
	private int quantity;
	private String selectedItemOption;
	private double total;
    private String special;
	
	public OrderItem(
			int id,
			int catNo,
			String catName,
			int itemNo,
			String itemName, 
			String itemDescription, 
			double itemPrice,
			String itemOption,
			int quantity,
			String selectedItemOption,
			double total,
			String special,
			String activePeriod
			) 
	{	
		
		// The parent takes the menu fields; this class adds only the order-specific ones.
		super(catNo, catName, itemNo, itemName, itemDescription, itemPrice, itemOption, activePeriod);
		
		this.id = id;
		
		this.quantity = quantity;
		this.selectedItemOption = selectedItemOption;
		this.total = total;
		this.special = special;
	}
	public int getId() { return id; }
	public int getQuantity() { return quantity; }
	public String getSelectedItemOption() { return this.selectedItemOption; }
	
	public String getSelOptName(Context context) {
		return getOptName(context, this.selectedItemOption);
	}
	
	// Joins the names of the selected options with commas; empty on failure.
	public static String getOptName(Context context, String selectedItemOption) {
		
        String optName = "";
        // An empty selection returns early without a query; selectedItemOption must not be null,
        // because length() is called on it outside the try.
        if(selectedItemOption.length() == 0) return optName;
        
		// The string becomes the query's selection clause, with no selection arguments and no sort
		// order; only the opt_name column is requested.
		Cursor cursor = context.getContentResolver().query(
				RestaurantContentProvider.OPTION_URI,  
				new String[] {"opt_name" 
	             }, 
	        selectedItemOption, 
	        null, 
	        null
	    );
        try {
	    	while (cursor.moveToNext()) {
	    	    
	    		// Each name gets a trailing comma; rows "Large" and "Extra Cheese" build
	    		// "Large,Extra Cheese," before the cut below.
	    		optName += cursor.getString(0) + ",";    	    	
	    	}
	    	// Drops the final comma, giving "Large,Extra Cheese"; the length check keeps substring
	    	// from running on an empty string when no rows matched.
	    	if(optName.length() > 0) {
	    		optName = optName.substring(0,  optName.length() - 1);
	    	}
	    	
	    } catch (Exception e) {
	    	
	    	// Any failure while reading, including moveToNext on a null cursor, discards the
	    	// partial names and returns an empty string.
	    	optName = "";
	    } finally {
	    	// Runs on every path, so the cursor is closed even after an exception.
	    	if ( cursor != null ) {
	    		cursor.close();
	    	}	    	
	    }        
        
		return optName;
	}
	
	public double getTotalPrice() { return total; }
    public String getSpecialOrder() { return special; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first so that super(in) in the Parcel constructor consumes them
		// before the fields below are read.
		super.writeToParcel(dest, flags);
		dest.writeInt(id);
		dest.writeInt(quantity);
		dest.writeString(selectedItemOption);
		dest.writeDouble(total);
        dest.writeString(special);
	}
	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

		@Override
		public OrderItem createFromParcel(Parcel in) {
			return new OrderItem(in);
		}

		@Override
		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}
	};
	
	protected OrderItem(Parcel in) {
		super(in);
		id = in.readInt();
		quantity = in.readInt();
		selectedItemOption = in.readString();
		total = in.readDouble();
        special = in.readString();
	}
	@Override
	public String toString() {
		return id + " " + super.toString() + " " + quantity + " " + selectedItemOption + " " + total + " " + special;
	}
}
