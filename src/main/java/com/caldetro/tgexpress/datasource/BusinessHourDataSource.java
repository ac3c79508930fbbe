/*
 * Builds a one-line, readable summary of one weekday's opening hours from the b_business_hours
 * table. getBusinessHourByC_Date opens a readable database itself and reads that day's open/close
 * periods in c_period order. It turns each period into an am/pm range, joins them after a short
 * day name, and closes the database before returning, so callers make no open or close calls of
 * their own.
 */
package com.caldetro.tgexpress.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;

public class BusinessHourDataSource {
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;

    private static BusinessHourDataSource _defaultHour;
    /**
     * Lazily creates one shared instance. The Context of the first call is kept, and later calls
     * get that same instance whatever context they pass.
     */
    public static BusinessHourDataSource defaultHour(Context context){
        if (_defaultHour == null){
            _defaultHour = new BusinessHourDataSource(context);
        }

        return _defaultHour;
    }

    public BusinessHourDataSource(Context context){
        this.dbHelper = new DataBaseHelper(context);
        this.context = context;
    }

    public void open() throws SQLException {
        this.database = this.dbHelper.getReadableDatabase();
    }

    public void close() {
        if (this.database != null)
            this.database.close();
    }

    /**
     * Returns, for example, "Mon: 11.00am-2.00pm, 5.00pm-9.00pm" when two periods are stored, or
     * "Mon: Closed" when there are none.
     */
    public String getBusinessHourByC_Date(String c_date){
        String result = "";
        open();

        String tableName = "b_business_hours";
        String[] columns = {"c_open", "c_close"};
        // c_date is put into the where clause as written, without quotes, so it is matched as the
        // bare value given, such as 1 for Monday.
        String whereString = String.format("c_date = %s", c_date);
        String orderBy = "c_period";

        Cursor cursor = database.query(tableName, columns, whereString, null, null, null, orderBy);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String open = cursor.getString(getIndexOfColumn(cursor, "c_open"));
            String close = cursor.getString(getIndexOfColumn(cursor, "c_close"));

            open = convertToAmPMTime(open);
            close = convertToAmPMTime(close);

            // The first period also adds the day prefix; each later period is appended after a
            // comma.
            if (result.isEmpty()){
                String date = getDateWithC_Date(c_date);
                result = String.format("%s: %s-%s", date, open, close);
            }else {
                result = String.format("%s, %s-%s", result, open, close);
            }

            cursor.moveToNext();
        }

        cursor.close();

        // If the cursor is empty, the loop never runs and the day is reported as Closed.
        if (result.isEmpty()){
            String date = getDateWithC_Date(c_date);
            result = String.format("%s: Closed", date);
        }

        close();
        return result;
    }

    /**
     * Parses the stored hour as a float and keeps its fraction as two decimals: 9.5 gives
     * "9.50am", 12.5 gives "12.50pm", and 17 has 12 taken off to give "5.00pm". A value from 24 up
     * to but not including 25 drops to 12.x and is labelled am.
     */
    private String convertToAmPMTime(String time){
        String newTime = "";

        float hour = Float.parseFloat(time);

        if (hour < 12) {
            newTime = String.format("%.2fam", hour);
        } else if (hour >= 12 && hour < 13) {
            newTime = String.format("%.2fpm", hour);
        } else if ((hour -= 12) >= 12 && hour < 13){
            newTime = String.format("%.2fam", hour);
        } else {
            newTime = String.format("%.2fpm", hour);
        }

        return newTime;
    }

    /**
     * Maps "1" through "6" to Mon through Sat; any other value, including "7", gives Sun.
     */
    private String getDateWithC_Date(String c_date){
        String newDate = "";

        if ("1".equals(c_date)){
            newDate = "Mon";
        }else if ("2".equals(c_date)){
            newDate = "Tue";
        }else if ("3".equals(c_date)){
            newDate = "Wed";
        }else if ("4".equals(c_date)){
            newDate = "Thur";
        }else if ("5".equals(c_date)){
            newDate = "Fri";
        }else if ("6".equals(c_date)){
            newDate = "Sat";
        }else {
            newDate = "Sun";
        }

        return newDate;
    }

    private int getIndexOfColumn(Cursor cursor, String columnName){
        return cursor.getColumnIndex(columnName);
    }
}
