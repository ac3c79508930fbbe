package com.caldetro.tgexpress.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.model.Hour;
import com.caldetro.tgexpress.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class HourDataSource{

	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;
	private Context context;
    private static HourDataSource _defaultHour;
    
    /**
     * Created on the first call. Later calls return the same instance and ignore their context
     * argument.
     */
    public static HourDataSource defaultHour(Context context) {
        if (_defaultHour == null) {
             _defaultHour = new HourDataSource(context);
        }
        return _defaultHour;
    }
	public HourDataSource(Context context) {	
		dbHelper = new DataBaseHelper(context);
		this.context = context;
	}
	public void open() throws SQLException{
		database = dbHelper.getWritableDatabase();
	}
	public void close() {
		if (database != null ) {
			database.close();
		}
	}
	/**
	 * Builds a fresh helper each time, so any earlier handle is closed first.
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
	private static final String TABLE_HOURS = "b_hours";
	private static final String COL_RESTAURANTID = "i_restaurant_id";
	private static final String COL_C_DATE = "c_date";
	private static final String COL_C_PERIOD = "c_period";
	private static final String COL_C_OPEN = "c_open";
	private static final String COL_C_CLOSE = "c_close";
	private static final String COL_I_SERVICE = "i_service";
	
	// build query and return hours as a list of object 
	public List<Hour> getAllHourByC_Date(String c_Date, int isDelivery) {
		List<Hour> hours = new ArrayList<Hour>();
		// Service 0 serves both, 1 delivery and 2 pick-up, matching the checks in
		// isAvailableBusinessHoursTime. Any isDelivery other than 1 selects pick-up.
		String selection = String.format("c_date = %s AND (i_service = 0 OR i_service = 2) ", c_Date ); 
		if (isDelivery == 1)
			selection = String.format("c_date = %s AND (i_service = 0 OR i_service = 1) ", c_Date );
		Cursor cursor = database.query( TABLE_HOURS, null, selection, null, null, null, null);
		// On an empty cursor isAfterLast is already true, so an empty list is returned.
		cursor.moveToFirst();
		while( !cursor.isAfterLast() ) {
			Hour hour = cursorToHour(cursor);
			hours.add(hour);
		    cursor.moveToNext();	
		}		
		cursor.close();
		return hours;
	}
	
	// retrieve everything from hour cursor and store to an object 
	private Hour  cursorToHour (Cursor cursor) {
		Hour hour = new Hour( 	cursor.getInt(getIndexOfColumn(cursor,COL_RESTAURANTID)),
								cursor.getString(getIndexOfColumn(cursor,COL_C_DATE)),
								cursor.getString(getIndexOfColumn(cursor,COL_C_PERIOD)),
								cursor.getString(getIndexOfColumn(cursor,COL_C_OPEN)),
								cursor.getString(getIndexOfColumn(cursor,COL_C_CLOSE)),
								cursor.getInt(getIndexOfColumn(cursor,COL_I_SERVICE)));
		return hour;
	}
	// get column index
	private int getIndexOfColumn(Cursor cursor, String column) {
		// Returns -1 when the column is not in the result.
		return cursor.getColumnIndex(column);
	}
	
	// check if selected order time is within the active business hours
		public String isInBusinessHoursTime(int restaurant_id, DateTime orderTime, int interval, int isDelivery) {
			
			OrderItemDataSource orderItemDataSource;	
			orderItemDataSource = new OrderItemDataSource();
			// Opens the shared handle, and the cart query runs on it too. The handle is closed at
			// the end, so callers must not expect it open afterwards.
			open();
			List<OrderItem> orderItems = orderItemDataSource.getAllOrderingItem(database);
			// Joda day of week, 1 for Monday to 7 for Sunday, matched against c_date as a number.
			String c_Date = String.valueOf(orderTime.getDayOfWeek());
	
			List<Hour> hours = getAllHourByC_Date(c_Date, isDelivery);

			// convert orderTime to 24 hour format
			LocalTime orderLocalTime = orderTime.toLocalTime();
			int orderTimeHour = orderLocalTime.getHourOfDay(); // from 0 to 23
			int orderTimeMinute = orderLocalTime.getMinuteOfHour(); // from 0 to 59
			// Packs the time as HHMM, so 14:05 becomes 1405. Minutes stay below 100, so integer
			// order matches clock order.
			int orderTimeHourMinute = orderTimeHour * 100 + orderTimeMinute;			
			String result = "";
			
			for (OrderItem orderItem:orderItems) {				
				// An item counts as orderable if any matching period covers the time. Items with
				// no matching period for the day are always reported.
				boolean isOrderTimeInBusinessTime = false;
				for (Hour hour:hours) {	
					// check active period for order item
					if (orderItem.getActivePeriod().contains(hour.getPeriod())) {
						// get open time and close time for selected hour period
						String[] openString = hour.getOpen().split("\\.");
						String[] closeString = hour.getClose().split("\\.");
						// get open time in 24 hour format
						int openTimeHour = Integer.valueOf(openString[0]);
						int openTimeMinute = Integer.valueOf(openString[1]);
						int openTimeHourMinute = openTimeHour * 100 + openTimeMinute;
						
						// get close time in 24 hour format
						int closeTimeHour = Integer.valueOf(closeString[0]);
						int closeTimeMinute = Integer.valueOf(closeString[1]);		
						int closeTimeHourMinute = closeTimeHour * 100 + closeTimeMinute;
						//check if order time it within business hour
						if (orderTimeHourMinute >= openTimeHourMinute && orderTimeHourMinute <= closeTimeHourMinute)
							isOrderTimeInBusinessTime = true;
					}
				}			
				if (!isOrderTimeInBusinessTime) {
					result = result + String.format("%s,", orderItem.getName()); // if order time not in business hours, then add item to string
				}
			}

			// Drops the trailing comma of the comma-joined names. An empty result means every cart
			// item can be ordered at this time.
			if (result.length() > 0) 
				result = result.substring(0, result.length() - 1);
			
			close();
			return result; 
		}

		// build query and return hours as a list of object 
		public List<Hour> getAllHourByC_Date(String c_Date) {
			List<Hour> hours = new ArrayList<Hour>();
			String selection = String.format("c_date = %s ", c_Date ); 

			Cursor cursor = database.query( TABLE_HOURS, null, selection, null, null, null, null);
			cursor.moveToFirst();
			while( !cursor.isAfterLast() ) {
				Hour hour = cursorToHour(cursor);
				hours.add(hour);
			    cursor.moveToNext();	
			}		
			cursor.close();
			return hours;
		}
		
	// build a message telling whether pick-up and delivery are available at the given time
	public String isAvailableBusinessHoursTime(int restaurant_id, DateTime orderTime) {			
			open();
			String c_Date = String.valueOf(orderTime.getDayOfWeek());
	
			List<Hour> hours = getAllHourByC_Date(c_Date);
	
			// convert orderTime to 24 hour format
			LocalTime orderLocalTime = orderTime.toLocalTime();
			int orderTimeHour = orderLocalTime.getHourOfDay(); // from 0 to 23
			int orderTimeMinute = orderLocalTime.getMinuteOfHour(); // from 0 to 59
			int orderTimeHourMinute = orderTimeHour * 100 + orderTimeMinute;			
			String result = "";
			// Set by any covering row whatever its service. A row with a service other than 0, 1
			// or 2 marks the shop open while both lines stay unavailable.
			boolean isOrderTimeInBusinessTime = false;
			String deliveryString = "Delivery : Currently not available \n";
			String pickupString = "Pick-up : Currently not available \n";
			for (Hour hour:hours) {				
					// get open time and close time for selected hour period
					String[] openString = hour.getOpen().split("\\.");
					String[] closeString = hour.getClose().split("\\.");
					// get open time in 24 hour format
					int openTimeHour = Integer.valueOf(openString[0]);
					int openTimeMinute = Integer.valueOf(openString[1]);
					int openTimeHourMinute = openTimeHour * 100 + openTimeMinute;
					// get close time in 24 hour format
					int closeTimeHour = Integer.valueOf(closeString[0]);
					int closeTimeMinute = Integer.valueOf(closeString[1]);		
					int closeTimeHourMinute = closeTimeHour * 100 + closeTimeMinute;
					//check if order time it within business hour
					if (orderTimeHourMinute >= openTimeHourMinute && orderTimeHourMinute <= closeTimeHourMinute) {
						isOrderTimeInBusinessTime = true;
						int i_service = hour.getService();
						if (i_service == 0 || i_service == 2)
							pickupString = "Pick-up : Available \n";
						if (i_service == 0 || i_service == 1) 
							deliveryString = "Delivery : Available \n";
					}
				}
			if (isOrderTimeInBusinessTime) {
				result = "We are open.\n" + pickupString;
				result = result + deliveryString;
			}else {
				result = "We are currently closed.\n" + "Advance order is still available";
			}			
			close();
			return result; 
		}
		
	// delete all hours
	public boolean deleteAllHour() {
		// Leaves the writable handle open. insertHours relies on this and closes it only after all
		// inserts. Returns false when the table was already empty.
		reopenWritable();
		int numberOfDeletedRows;
		numberOfDeletedRows = database.delete( TABLE_HOURS, null, null );	
		return  numberOfDeletedRows > 0;
	} 

	// insert HourS to db
	public void insertHours( Hour[] hours) {
		deleteAllHour();
		for (Hour hour : hours) {
			insertHour(hour);
		}
		close();
	}
	// insert hour to the internal sqlite db
	public boolean insertHour( Hour hour){
		ContentValues values = new ContentValues();
		values.put(COL_RESTAURANTID, hour.getRestaurantId());
		values.put(COL_C_DATE, hour.getDate());
		values.put(COL_C_PERIOD, hour.getPeriod());
		values.put(COL_C_OPEN, hour.getOpen());
		values.put(COL_C_CLOSE, hour.getClose());
		values.put(COL_I_SERVICE, hour.getService());
		long rowId = database.insert(TABLE_HOURS, null, values);		
		// SQLite insert returns -1 on failure.
		return rowId != -1;
	}	
}
