/*
 * Replaces the app's local SQLite copies of menus, menu items, option groups, options, item
 * prices, business hours, charges and settings with rows taken from JSON arrays, and reads or
 * writes two values in the settings table. insertWSDBUpdate opens a writable handle once, runs the
 * eight per-table loaders in a fixed order and closes it. Each loader first wipes its table, then
 * walks its array and hands each object to a private row builder that copies named JSON fields
 * into ContentValues and inserts them. The shared state is the SQLiteDatabase field: the query and
 * timestamp methods reopen and close it themselves, while the loaders and deleteAllDataInTable
 * expect it already open for writing. Errors are logged rather than thrown, and no transaction
 * wraps the work, so each row is committed as soon as it is inserted.
 */
package com.caldetro.tgexpress.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDBUpdateDataSource {
    private static final String TABLE_BUSINESS_HOUR = "b_business_hours";
    private static final String TABLE_CHARGES = "b_charges";
    private static final String TABLE_OPTION = "dl_option";
    private static final String TABLE_OPTION_GROUP = "dl_option_group";
    private static final String TABLE_ITEM_PRICE = "b_item_price";
    private static final String TABLE_MENU = "b_menus";
    private static final String TABLE_MENU_ITEM = "b_menus_items";
    private static final String TABLE_SETTINGS = "settings";

    /**
     * Null until open or one of the reopen methods runs; every insert and delete in the class
     * writes through this one handle, and close leaves the reference set but closed.
     */
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;
    /**
     * Lazily created by defaultWSDBUpdate and kept for the life of the process, so it holds
     * whichever Context was passed on the first call.
     */
    private static WSDBUpdateDataSource _defaultWSDBUpdate = null;

    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static WSDBUpdateDataSource defaultWSDBUpdate(Context context) {
        if (_defaultWSDBUpdate == null) {
            _defaultWSDBUpdate = new WSDBUpdateDataSource(context);
        }
        return _defaultWSDBUpdate;
    }

    public WSDBUpdateDataSource(Context context) {
        dbHelper = new DataBaseHelper(context);
        this.context = context;
    }

    /**
     * Must run before calling the public insert methods or deleteAllDataInTable on their own,
     * since they use database without opening it.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The null and isOpen checks let this be called when nothing was opened yet or the handle is
     * already closed.
     */
    public void close() {
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Closes any current handle and builds a fresh helper before opening, so a writer never reuses
     * the handle left by an earlier reader.
     */
    public void reopenWritable() {
        close();
        dbHelper = new DataBaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Used by the read methods, which close the handle again before returning, so callers must not
     * expect database to stay open afterwards.
     */
    public void reopenReader() {
        close();
        dbHelper = new DataBaseHelper(context);
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Reads settings_value of the APP_PAYMENT_TYPE row and returns an empty string when no such
     * row exists; if several rows match, only the first one the cursor returns is used.
     */
    public String getPaymentType() {
        reopenReader();
        String appPaymentType = "";
        String selection = "settings_name = 'APP_PAYMENT_TYPE' ";

        String[] allColumns = {"settings_value"};

        Cursor cursor = database.query(TABLE_SETTINGS,
                allColumns, selection, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            appPaymentType = cursor.getString(0);
        }
        cursor.close();

        close();

        return  appPaymentType;
    }

    /**
     * Unlike getPaymentType it does not check the row count, so a DATABASE_VERSION row must exist
     * in settings when this is called.
     */
    public String getDBTimeStamp() {
        reopenReader();
        String selection = "settings_name = 'DATABASE_VERSION' ";

        String[] allColumns = { "settings_value" };

        Cursor cursor = database.query(TABLE_SETTINGS,
                allColumns, selection, null, null, null, null);
        cursor.moveToFirst();
        String dbTimeStamp = cursor.getString(0);
        cursor.close();

        close();

        return  dbTimeStamp;
    }

    /**
     * Writes the new value into every settings row named DATABASE_VERSION and reports success only
     * when exactly one row changed: with no such row update returns 0 and the result is false, and
     * with two matching rows both are updated yet the result is still false.
     */
    public boolean setDBTimeStamp(String dbTimeStamp) {
        boolean result = false;
        reopenWritable();
        ContentValues values = new ContentValues();
        values.put("settings_value", dbTimeStamp);

        String whereClause = "settings_name = 'DATABASE_VERSION' ";

        int numberOfUpdatedRow = database.update("settings",values, whereClause,null);

        // The handle is closed before the count is checked, so the database is released whether or
        // not the update matched.
        close();

        if (numberOfUpdatedRow == 1) {
            result = true;
            Log.d("TGExpress", String.format("WSDBUpdateDataSource - setDBTimeStamp = %s ", dbTimeStamp));
        }

        return result;
    }

    /**
     * Needs database already open for writing. A null where clause makes delete remove every row
     * and return how many went; the result is therefore false for a table that was already empty,
     * e.g. 0 rows deleted gives false although the call succeeded, and no caller in this class
     * reads it.
     */
    public boolean deleteAllDataInTable(String deletingTable) {
        boolean result = false;

        int deletingRows = database.delete(deletingTable, null, null);
        if (deletingRows > 0)  {
            result = true;
            Log.d("TGExpress", String.format("WSDBUpdateDataSource - %s - Rows = %d is(are) deleted completely", deletingTable, deletingRows));
        }

        return result;
    }

    /**
     * insertSettings runs last and replaces the settings rows too, including DATABASE_VERSION, so
     * a setDBTimeStamp call afterwards only returns true if the settings array brought back
     * exactly one such row. A failure inside one loader is logged there, and the remaining loaders
     * still run.
     */
    public void insertWSDBUpdate(JSONArray menus, JSONArray menuItems, JSONArray optionGroups, JSONArray options, JSONArray itemPrices, JSONArray businessHours, JSONArray charges, JSONArray settings) {
        reopenWritable();
        insertMenus(menus);
        insertMenuItems(menuItems);
        insertOptionGroups(optionGroups);
        insertOptions(options);
        insertItemPrices(itemPrices);
        insertBusinessHours(businessHours);
        insertCharges(charges);
        insertSettings(settings);
        close();
    }

    /**
     * b_menus is cleared before the array is touched, so a null or malformed array still leaves
     * the table empty; the resulting exception is caught by the catch-all and logged. An exception
     * from getJSONObject ends the loop, keeping rows already inserted and dropping the rest.
     */
    public void insertMenus(JSONArray menus) {

        deleteAllDataInTable(TABLE_MENU);

        try {
            for (int indexMenu = 0; indexMenu < menus.length(); indexMenu++) {
                JSONObject menu = menus.getJSONObject(indexMenu);
                insertMenu(menu);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertMenus - Exception", ex);
        }
    }

    /**
     * Every listed key is required: a missing key or a value that cannot be read as the requested
     * type throws JSONException, which skips just this row. An insert that SQLite rejects returns
     * -1 and is only logged.
     */
    private void insertMenu(JSONObject menu) {
        ContentValues values = new ContentValues();
        try {
            values.put("i_restaurant_id", menu.getInt("i_restaurant_id"));
            values.put("i_menu_id", menu.getInt("i_menu_id"));
            values.put("c_menu_name", menu.getString("c_menu_name"));
            values.put("b_active", menu.getInt("b_active"));
            values.put("i_active_period", menu.getString("i_active_period"));
            values.put("t_menu_info", menu.getString("t_menu_info"));
            values.put("i_seqnum", menu.getInt("i_seqnum"));

            long insertId = database.insert(TABLE_MENU, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertMenu - Cannot insert menu" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertMenu - Exception", ex);
        }
    }

    /**
     * Same delete, loop and catch-all pattern as insertMenus, applied to b_menus_items; a bad
     * element stops the loop at that index.
     */
    public void insertMenuItems(JSONArray menuItems){
        deleteAllDataInTable(TABLE_MENU_ITEM);
        try {
            for (int indexItem = 0; indexItem < menuItems.length(); indexItem++) {
                JSONObject item = menuItems.getJSONObject(indexItem);
                insertMenuItem(item);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertMenuItems - Exception", ex);
        }
    }

    /**
     * All sixteen keys must be present. The two extras go through getDouble, so a value such as
     * 1.5 is stored as a real, while flags and sequence numbers go through getInt.
     */
    private void insertMenuItem(JSONObject item) {
        ContentValues values = new ContentValues();
        try {
            values.put("i_restaurant_id", item.getInt("i_restaurant_id"));
            values.put("i_menu_id", item.getInt("i_menu_id"));
            values.put("i_item_no", item.getInt("i_item_no"));
            values.put("c_item_name", item.getString("c_item_name"));
            values.put("c_item_description", item.getString("c_item_description"));
            values.put("c_item_image", item.getString("c_item_image"));
            values.put("c_item_short_description", item.getString("c_item_short_description"));
            values.put("c_item_image_thumbnail", item.getString("c_item_image_thumbnail"));
            values.put("c_item_option", item.getString("c_item_option"));
            values.put("c_item_size", item.getString("c_item_size"));
            values.put("d_item_option_extra", item.getDouble("d_item_option_extra"));
            values.put("d_item_size_extra", item.getDouble("d_item_size_extra"));
            values.put("b_active_flag", item.getInt("b_active_flag"));
            values.put("i_seqnum", item.getInt("i_seqnum"));
            values.put("i_spicy", item.getInt("i_spicy"));
            values.put("i_popular", item.getInt("i_popular"));

            long insertId = database.insert(TABLE_MENU_ITEM, null, values);
            if (insertId == -1)
                Log.d("TGExpress", "insertMenuItem - Cannot insert menu item" );

        } catch (JSONException ex) {
            Log.d("TGExpress", "insertMenuItem - Exception", ex);
        }
    }

    /**
     * Clears dl_option_group, then inserts each object in array order; an element that is not a
     * JSON object ends the loop there.
     */
    public void insertOptionGroups(JSONArray optionGroups){
        deleteAllDataInTable(TABLE_OPTION_GROUP);
        try {
            for (int indexOptionGroup = 0; indexOptionGroup < optionGroups.length(); indexOptionGroup++) {
                JSONObject optionGroup = optionGroups.getJSONObject(indexOptionGroup);
                insertOptionGroup(optionGroup);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertOptionGroups - Exception", ex);
        }
    }

    /**
     * IsMultiple and deletedFlag are read as integers, so the JSON must carry them in a form
     * getInt accepts or the group is skipped.
     */
    private void insertOptionGroup(JSONObject optionGroup) {
        ContentValues values = new ContentValues();
        try {
            values.put("opt_groupid", optionGroup.getInt("opt_groupid"));
            values.put("opt_groupDesc", optionGroup.getString("opt_groupDesc"));
            values.put("IsMultiple", optionGroup.getInt("IsMultiple"));
            values.put("deletedFlag", optionGroup.getInt("deletedFlag"));

            long insertId = database.insert(TABLE_OPTION_GROUP, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertOptionGroup - Cannot insert option group" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertOptionGroup - Exception", ex);
        }
    }

    /**
     * Option groups and options are replaced separately, so between the two calls the options
     * table may still hold rows for groups that were just removed.
     */
    public void insertOptions(JSONArray options) {
        deleteAllDataInTable(TABLE_OPTION);
        try {
            for (int indexOption = 0; indexOption < options.length(); indexOption++) {
                JSONObject option = options.getJSONObject(indexOption);
                insertOption(option);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertOptions - Exception", ex);
        }
    }

    /**
     * opt_groupid links the option to a row loaded by insertOptionGroup; nothing here checks that
     * the group exists.
     */
    private void insertOption(JSONObject option) {
        ContentValues values = new ContentValues();
        try {
            values.put("opt_id", option.getInt("opt_id"));
            values.put("opt_name", option.getString("opt_name"));
            values.put("i_restaurant_id", option.getInt("i_restaurant_id"));
            values.put("d_extra_charge", option.getDouble("d_extra_charge"));
            values.put("opt_groupid", option.getInt("opt_groupid"));
            values.put("opt_seqnum", option.getInt("opt_seqnum"));

            long insertId = database.insert(TABLE_OPTION, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertOption - Cannot insert option group" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertOption - Exception", ex);
        }
    }

    /**
     * Wipes b_item_price before reloading, so prices missing from the new array disappear rather
     * than keeping old values.
     */
    public void insertItemPrices(JSONArray itemPrices) {
        deleteAllDataInTable(TABLE_ITEM_PRICE);
        try {
            for (int indexItemPrice = 0; indexItemPrice < itemPrices.length(); indexItemPrice++) {
                JSONObject itemPrice = itemPrices.getJSONObject(indexItemPrice);
                insertItemPrice(itemPrice);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertItemPrices - Exception", ex);
        }
    }

    /**
     * d_active_date is stored as the string received without any date parsing, and n_price through
     * getDouble, so a price of 12 arrives as 12.0.
     */
    private void insertItemPrice(JSONObject itemPrice) {
        ContentValues values = new ContentValues();
        try {
            values.put("i_restaurant_id", itemPrice.getInt("i_restaurant_id"));
            values.put("i_menu_id", itemPrice.getInt("i_menu_id"));
            values.put("i_item_no", itemPrice.getInt("i_item_no"));
            values.put("i_price_no", itemPrice.getInt("i_price_no"));
            values.put("c_price_name", itemPrice.getString("c_price_name"));
            values.put("n_price", itemPrice.getDouble("n_price"));
            values.put("b_active", itemPrice.getInt("b_active"));
            values.put("d_active_date", itemPrice.getString("d_active_date"));

            long insertId = database.insert(TABLE_ITEM_PRICE, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertItemPrice - Cannot insert item price" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertItemPrice - Exception", ex);
        }
    }

    /**
     * businessHours must be non-null: its length is read outside the try block, after the table
     * has already been cleared.
     */
    public void insertBusinessHours(JSONArray businessHours) {
        deleteAllDataInTable(TABLE_BUSINESS_HOUR);

        Log.d("TGExpress", "insertBusinessHours - lenght : " + businessHours.length());

        try {
            for (int indexBusinessHour = 0; indexBusinessHour < businessHours.length(); indexBusinessHour++) {
                JSONObject businessHour = businessHours.getJSONObject(indexBusinessHour);
                insertBusinessHour(businessHour);
            }
        } catch (Exception ex) {
            Log.d("TGExpress", "insertBusinessHours - Exception", ex);
        }
    }

    /**
     * c_open and c_close are copied as the strings received; no time parsing or range check
     * happens here.
     */
    private void insertBusinessHour(JSONObject businessHour) {
        ContentValues values = new ContentValues();
        try {
            values.put("i_restaurant_id", businessHour.getInt("i_restaurant_id"));
            values.put("c_date", businessHour.getString("c_date"));
            values.put("c_period", businessHour.getString("c_period"));
            values.put("c_open", businessHour.getString("c_open"));
            values.put("c_close", businessHour.getString("c_close"));
            values.put("i_suspendFlag", businessHour.getInt("i_suspendFlag"));

            long insertId = database.insert(TABLE_BUSINESS_HOUR, null, values);
            if (insertId == -1)
            Log.d("TGExpress", "insertBusinessHour - Cannot insert business hour" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertBusinessHour - Exception", ex);
        }
    }

    /**
     * A null array leaves b_charges untouched, so the earlier charges survive; an empty array
     * still clears the table.
     */
    public void insertCharges(JSONArray charges) {
        if (charges != null) {
            deleteAllDataInTable(TABLE_CHARGES);

            Log.d("TGExpress", "insertCharges - lenght : " + charges.length());

            try {
                for (int indexCharge = 0; indexCharge < charges.length(); indexCharge++) {
                    JSONObject charge = charges.getJSONObject(indexCharge);
                    insertCharge(charge);
                }
            } catch (Exception ex) {
                Log.d("TGExpress", "insertCharges - Exception", ex);
            }
        }
    }

    /**
     * is_delivery and is_takeout are read with getInt, so each charge row records its delivery and
     * takeout use as integers.
     */
    private void insertCharge(JSONObject charge) {
        ContentValues values = new ContentValues();
        try {
            values.put("i_restaurant_id", charge.getInt("i_restaurant_id"));
            values.put("i_charge_id", charge.getInt("i_charge_id"));
            values.put("c_charge_name", charge.getString("c_charge_name"));
            values.put("d_charge_price", charge.getDouble("d_charge_price"));
            values.put("is_delivery", charge.getInt("is_delivery"));
            values.put("is_takeout", charge.getInt("is_takeout"));

            long insertId = database.insert(TABLE_CHARGES, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertCharge - Cannot insert charge" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertCharge - Exception", ex);
        }
    }

    /**
     * Same null guard as insertCharges; a non-null array replaces the whole settings table,
     * including the APP_PAYMENT_TYPE and DATABASE_VERSION rows read elsewhere in this class.
     */
    public void insertSettings(JSONArray settings) {
        if (settings != null) {
            deleteAllDataInTable(TABLE_SETTINGS);

            Log.d("TGExpress", "insertSettings - lenght : " + settings.length());

            try {
                for (int indexSetting = 0; indexSetting < settings.length(); indexSetting++) {
                    JSONObject setting = settings.getJSONObject(indexSetting);
                    insertSetting(setting);
                }
            } catch (Exception ex) {
                Log.d("TGExpress", "insertSettings - Exception", ex);
            }
        }
    }

    /**
     * settingsid is taken from the JSON rather than generated, and settings_alt_value is required
     * as well, so a setting without it is skipped by the JSONException handler.
     */
    private void insertSetting(JSONObject setting) {
        ContentValues values = new ContentValues();
        try {
            values.put("settingsid", setting.getInt("settingsid"));
            values.put("i_restaurant_id", setting.getInt("i_restaurant_id"));
            values.put("settings_name", setting.getString("settings_name"));
            values.put("settings_value", setting.getString("settings_value"));
            values.put("settings_alt_value", setting.getString("settings_alt_value"));
            values.put("deletedflag", setting.getInt("deletedflag"));

            long insertId = database.insert(TABLE_SETTINGS, null,
                    values);
            if (insertId == -1)
                Log.d("TGExpress", "insertSetting - Cannot insert charge" );

        } catch (JSONException ex){
            Log.d("TGExpress", "insertSetting - Exception", ex);
        }
    }
}
