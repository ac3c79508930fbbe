/*
 * Both readers are synchronized and follow one path: reopenReader closes any leftover handle,
 * builds a new DataBaseHelper and opens a readable database, one query runs, then the cursor and
 * the handle are closed. defaultDB hands out one instance per process, and because both readers
 * lock on that instance, reads through it run one at a time.
 */
package com.caldetro.tgexpress.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.model.Charge;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the order settings (tax rate, minimum order, delivery radius) from the settings table and
 * the charges from b_charges. Each read opens its own handle and closes it before returning.
 */
public class DBUtility {

    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_CHARGES = "b_charges";

    /**
     * settings_name values. TAX_RATE is a fraction (0.0825 for 8.25%), MINIMUM_ORDER is in
     * dollars and DELIVERY_DISTANCE in miles.
     */
    private static final String SETTING_TAX_RATE = "TAX_RATE";
    private static final String SETTING_MINIMUM_ORDER = "MINIMUM_ORDER";
    private static final String SETTING_DELIVERY_DISTANCE = "DELIVERY_DISTANCE";

    /**
     * Set only by reopenReader and left closed, not nulled, after each read; close() checks
     * isOpen, so calling it twice does nothing the second time.
     */
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;

    private static DBUtility _defaultDB;

    /**
     * Keeps the first instance for the process, so the Context passed on later calls is ignored.
     */
    public static DBUtility defaultDB(Context context) {
        if (_defaultDB == null) {
            _defaultDB = new DBUtility(context);
        }
        return _defaultDB;
    }

    public DBUtility(Context context) {
        this.dbHelper = new DataBaseHelper(context);
        this.context = context;
    }

    public void close() {
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Closes any handle still open before the field is overwritten, so a handle from an earlier
     * read is not left open.
     */
    public void reopenReader() {
        close();
        dbHelper = new DataBaseHelper(context);
        database = dbHelper.getReadableDatabase();
    }

    public double getTaxRate() {
        return getSettingValue(SETTING_TAX_RATE);
    }

    public double getMinimumOrder() {
        return getSettingValue(SETTING_MINIMUM_ORDER);
    }

    public double getDeliveryDistance() {
        return getSettingValue(SETTING_DELIVERY_DISTANCE);
    }

    public List<Charge> getAllChargesForDelivery() {
        return getCharges("is_delivery");
    }

    public List<Charge> getAllChargesForTakeout() {
        return getCharges("is_takeout");
    }

    /**
     * Returns 0 when the row is missing or its value is not a number.
     */
    private synchronized double getSettingValue(String settingName) {
        reopenReader();
        double value = 0;
        Cursor cursor = database.query(TABLE_SETTINGS, new String[] { "settings_value" },
                "settings_name = ?", new String[] { settingName }, null, null, null);
        // Only the first matching row is read; any further rows with the same settings_name are
        // ignored.
        if (cursor.moveToFirst()) {
            String text = cursor.getString(0);
            // Trimming before both the check and the parse means a stored " 0.0825 " reads as
            // 0.0825, while a null column or non-numeric text leaves value at 0.
            if (text != null && MainUtils.isDouble(text.trim())) {
                value = Double.parseDouble(text.trim());
            }
        }
        cursor.close();
        close();

        return value;
    }

    /**
     * flagColumn is one of the two fixed column names is_delivery / is_takeout.
     */
    private synchronized List<Charge> getCharges(String flagColumn) {
        List<Charge> charges = new ArrayList<Charge>();
        reopenReader();
        String[] columns = { "i_restaurant_id", "i_charge_id", "c_charge_name", "d_charge_price",
                "is_delivery", "is_takeout" };
        // The flag column is compared against the string "1", so rows holding 0 or null there are
        // left out; no matching rows gives an empty list, not null.
        Cursor cursor = database.query(TABLE_CHARGES, columns, flagColumn + " = ?",
                new String[] { "1" }, null, null, null);
        while (cursor.moveToNext()) {
            // Values are read by their position in the columns array above, so reordering that
            // array changes which value each argument gets; both flags treat any non-zero value as
            // true.
            charges.add(new Charge(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getDouble(3), cursor.getInt(4) != 0, cursor.getInt(5) != 0));
        }
        cursor.close();
        close();

        return charges;
    }
}
