/*
 * Keeps a local SQLite copy of coupons and answers which of them apply to a takeout or delivery
 * order. insertCoupons replaces the whole table: it deletes every row, inserts each coupon on the
 * same writable connection, then closes it. Reads go through getAllCoupon, which returns only
 * active coupons whose dates cover today. The takeout and delivery queries filter that list in two
 * passes, first whole-order coupons by subtotal and then item-specific coupons by the order's
 * items. Methods share the one database field, so each public reader reopens it and closes it when
 * done.
 */
package com.caldetro.tgexpress.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.model.Coupon;
import com.caldetro.tgexpress.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CouponDataSource {

    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;

    /**
     * Table and column names used in the queries and in ContentValues keys; these must match the
     * schema that DataBaseHelper creates.
     */
    private static final String TABLE_COUPONS = "coupons";

    private static final String COL_COUPONID = "CouponID";
    private static final String COL_RESTAURANTID = "i_restaurant_id";
    private static final String COL_SEQNUM = "SeqNum";
    private static final String COL_DESCRIPTION = "Description";
    private static final String COL_COUPON_PATH = "CouponPath";
    private static final String COL_EFFBEG_DATE = "EffBegDate";
    private static final String COL_EFFEND_DATE = "EffEndDate";
    private static final String COL_REMAINING = "Remaining";
    private static final String COL_ISLIMITED = "IsLimited";
    private static final String COL_COUPON_VALUE = "Coupon_Value";
    private static final String COL_MINIMUM_VALUE = "Minimum_Value";
    private static final String COL_IS_SMQCOUPON = "IsSMQCoupon";
    private static final String COL_IS_SPECIFICCOUPON = "IsSpecificItemCoupon";
    private static final String COL_PASSWORD = "Password";
    private static final String COL_ITEMID = "i_item_id";
    private static final String COL_MENUID = "i_menu_id";
    private static final String COL_ITEM_QTY = "i_item_qty";
    private static final String COL_ACTIVE_FLAG = "ActiveFlag";
    private static final String COL_IS_DINEIN = "IsDineIn";
    private static final String COL_IS_DELIVERY = "IsDelivery";
    private static final String COL_IS_TAKEOUT = "IsTakeOut";

    private static CouponDataSource _defaultCoupon;
    /**
     * Lazily creates one shared instance, which keeps the Context of the first call.
     */
    public static CouponDataSource defaultCoupon(Context context){
        if (_defaultCoupon == null){
            _defaultCoupon = new CouponDataSource(context);
        }

        return _defaultCoupon;
    }

    public CouponDataSource(Context context){
        this.dbHelper = new DataBaseHelper(context);
        this.context = context;
    }

    public void close() {
        if (this.database != null)
            this.database.close();
    }

    /**
     * Drops any open connection and builds a new helper before opening, so database always refers
     * to a fresh connection of the requested kind.
     */
    public void reopenWritable(){
        this.close();
        this.dbHelper = new DataBaseHelper(this.context);
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void reopenReader(){
        this.close();
        this.dbHelper = new DataBaseHelper(this.context);
        this.database = this.dbHelper.getReadableDatabase();
    }

    public List<Integer> getAllCouponId(){
        List<Integer> couponIds = new ArrayList<>();

        List<Coupon> coupons = getAllCoupon();
        for (Coupon coupon: coupons) {
            couponIds.add(coupon.getCouponId());
        }

        return couponIds;
    }

    /**
     * Opens and closes the connection itself; unlike deleteAllCoupon, it leaves nothing open
     * afterwards.
     */
    public void deleteAllCouponDirectly(){
        reopenWritable();
        int numberOfDeletedRows = database.delete(TABLE_COUPONS, null, null);
        close();

        if (numberOfDeletedRows > 0){
            Log.d("TGExpress", String.format("CouponDataSource - Rows = %d is(are) deleted completely", numberOfDeletedRows));
        }
    }

    /**
     * Leaves the writable connection open so that insertCoupons can go on inserting on it. Returns
     * true only when at least one row was removed, so an already empty table gives false.
     */
    private boolean deleteAllCoupon(){
        boolean result = false;
        reopenWritable();
        int numberOfDeletedRows = database.delete(TABLE_COUPONS, null, null);

        if (numberOfDeletedRows > 0){
            result = true;
            Log.d("TGExpress", String.format("CouponDataSource - Rows = %d is(are) deleted completely", numberOfDeletedRows));
        }

        return result;
    }

    /**
     * The table is emptied first, so after this call it holds exactly the given coupons. Order
     * matters: deleteAllCoupon opens the connection that each insertCoupon uses, and close comes
     * only after the last insert.
     */
    public void insertCoupons(Coupon[] coupons){
        deleteAllCoupon();

        Log.d("TGExpress", "CouponDataSource - Inserting Coupon, coupons count is :" + coupons.length);
        for (Coupon coupon: coupons) {
            insertCoupon(coupon);
        }
        Log.d("TGExpress", "CouponDataSource - Insert Coupons have finished");
        close();
    }

    /**
     * Writes to database without opening it, so a writable connection must already be open, as
     * insertCoupons arranges. Returns false when SQLite's insert reports -1.
     */
    public boolean insertCoupon(Coupon coupon){
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(COL_COUPONID, coupon.getCouponId());
        values.put(COL_RESTAURANTID, coupon.getRestaurantId());
        // SeqNum is always stored as 0, and ActiveFlag as 1 so that getAllCoupon picks the row up.
        // Password is not written.
        values.put(COL_SEQNUM, 0);
        values.put(COL_DESCRIPTION, coupon.getDescription());
        values.put(COL_COUPON_PATH, coupon.getCouponPath());

        // This pattern must match the parse pattern in cursorToCoupon. getAllCoupon compares these
        // against SQLite's current_date (YYYY-MM-DD, UTC), the begin date through date(), so the
        // year-month-day prefix must stay first.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        String effBegDate = coupon.getEFFBeginDate().toString(formatter);
        String effEndDate = coupon.getEFFEndDate().toString(formatter);
        values.put(COL_EFFBEG_DATE, effBegDate);
        values.put(COL_EFFEND_DATE, effEndDate);

        values.put(COL_REMAINING, coupon.getRemaining());
        values.put(COL_ISLIMITED, coupon.isLimited());
        values.put(COL_COUPON_VALUE, coupon.getCouponValue());
        values.put(COL_MINIMUM_VALUE, coupon.getMinimumValue());
        values.put(COL_IS_SMQCOUPON, coupon.isSMQCoupon());
        values.put(COL_IS_SPECIFICCOUPON, coupon.isSpecificItemCoupon());
        values.put(COL_MENUID, coupon.getMenuId());
        values.put(COL_ITEMID, coupon.getItemId());
        values.put(COL_ITEM_QTY, coupon.getItemQuantity());
        values.put(COL_IS_DINEIN, coupon.isDineIn());
        values.put(COL_IS_DELIVERY, coupon.isDelivery());
        values.put(COL_IS_TAKEOUT, coupon.isTakeOut());
        values.put(COL_ACTIVE_FLAG, 1);

        if (database.insert(TABLE_COUPONS, null, values) != -1){
            result = true;
        }

        return result;
    }

    /**
     * Returns null when no row has this id.
     */
    public Coupon getCoupon(int couponId){
        reopenReader();

        String whereString = String.format("CouponID = %d", couponId);
        Coupon coupon = null;

        Cursor cursor = database.query(TABLE_COUPONS, null, whereString, null, null, null, null);
        if (cursor.moveToFirst()){
            coupon = cursorToCoupon(cursor);
        }
        cursor.close();

        close();
        return coupon;
    }

    /**
     * Returns descriptions in the same order and count as the list.
     */
    public String[] getCouponNames(List<Coupon> coupons){
        String[] names = new String[coupons.size()];
        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            names[i] = coupon.getDescription();
        }

        return names;
    }

    /**
     * Pass one keeps takeout coupons that are not item-specific, have a minimum above 0 and have a
     * minimum no higher than subtotal. With a minimum of 20, a subtotal of 25 qualifies and 15
     * does not, and a coupon with minimum 0 is never picked here. Pass two adds item-specific
     * takeout coupons whose menu id equals an order item's category number and whose item id
     * equals its item number.
     */
    public List<Coupon> getBothCouponTypeForTakeout(double subtotal, OrderItem[] orderItems){
        reopenReader();
        // getAllCoupon uses the reader opened just above.
        List<Coupon> allCoupons = getAllCoupon();
        List<Coupon> currentCoupons = new ArrayList<>();

        //Getting total coupon first
        Log.d("TGExpress", "Takeout allCoupons - " + allCoupons.size());
        for (Coupon coupon: allCoupons) {
            Log.d("TGExpress", "Takeout - " + coupon.toString());
            if (coupon.isTakeOut() && coupon.getMinimumValue() > 0 && coupon.getMinimumValue() <= subtotal && !coupon.isSpecificItemCoupon()){
                currentCoupons.add(coupon);
            }
        }

        //Adding item specific coupon
        for (OrderItem item: orderItems) {
            for (Coupon coupon: allCoupons) {
                if ( coupon.isTakeOut() && coupon.isSpecificItemCoupon() &&
                        coupon.getMenuId() == item.getCategoryNo() && coupon.getItemId() == item.getItemNo() &&
                        !currentCoupons.contains(coupon)){
                    currentCoupons.add(coupon);
                }
            }
        }

        close();
        return currentCoupons;
    }

    /**
     * Same two-pass selection as the takeout version, but filtered on the delivery flag.
     */
    public List<Coupon> getBothCouponTypeForDelivery(double subtotal, OrderItem[] orderItems){
        reopenReader();
        List<Coupon> allCoupons = getAllCoupon();
        List<Coupon> currentCoupons = new ArrayList<>();

        //Getting total coupon first
        Log.d("TGExpress", "Delivery allCoupons - " + allCoupons.size());
        for (Coupon coupon: allCoupons) {
            if (coupon.isDelivery() && coupon.getMinimumValue() > 0 && coupon.getMinimumValue() <= subtotal && !coupon.isSpecificItemCoupon()){
                currentCoupons.add(coupon);
            }
        }

        //Adding item specific coupon
        for (OrderItem item: orderItems) {
            for (Coupon coupon: allCoupons) {
                if ( coupon.isDelivery() && coupon.isSpecificItemCoupon() &&
                        coupon.getMenuId() == item.getCategoryNo() && coupon.getItemId() == item.getItemNo() &&
                        !currentCoupons.contains(coupon)){
                    currentCoupons.add(coupon);
                }
            }
        }

        close();
        return currentCoupons;
    }

    /**
     * Looks up the active menu item with this menu id and item number, and returns the first
     * match's c_item_name, or an empty string when none is found.
     */
    public String getMenuItemNameForFreeItem(int menuId, int itemId){
        reopenReader();

        String menuName = "";
        String tableName = "b_menus_items";
        String whereString = String.format(" i_menu_id = %d AND i_item_no = %d AND b_active_flag = 1", menuId, itemId);

        Cursor cursor = database.query(tableName, null, whereString, null, null, null, null);
        if (cursor.moveToFirst()){
            menuName = cursor.getString(getIndexOfColumn(cursor, "c_item_name"));
        }
        cursor.close();

        close();
        return menuName;
    }

    /**
     * Uses database as it stands, so a connection must already be open. date() cuts the stored
     * begin value to its day before comparing. The end value is compared as text: a value on
     * today's day with any time has today's date as its prefix and is longer, so it sorts above
     * current_date and the coupon still counts on its last day.
     */
    public List<Coupon> getAllCoupon(){
        List<Coupon> coupons = new ArrayList<>();

        String whereString = "ActiveFlag = 1 AND date(EffBegDate) <= current_date AND EffEndDate >= current_date ";

        Cursor cursor = database.query(TABLE_COUPONS, null, whereString, null, null, null, null);
        cursor.moveToFirst();


        while (!cursor.isAfterLast()) {
            Coupon coupon = cursorToCoupon(cursor);
            coupons.add(coupon);
            cursor.moveToNext();
        }

        cursor.close();

        return coupons;
    }

    /**
     * Flags stored as integers are read back as true for any nonzero value.
     */
    private Coupon cursorToCoupon(Cursor cursor){
        boolean isLimited = false ;
        int isLim = cursor.getInt(getIndexOfColumn(cursor, COL_ISLIMITED));
        if (isLim != 0)
            isLimited = true;

        boolean isSMQCoupon = false ;
        int isSMQ = cursor.getInt(getIndexOfColumn(cursor, COL_IS_SMQCOUPON));
        if (isSMQ != 0)
            isSMQCoupon = true;

        boolean isSpecificItemCoupon = false ;
        int isSpecific = cursor.getInt(getIndexOfColumn(cursor, COL_IS_SPECIFICCOUPON));
        if (isSpecific != 0)
            isSpecificItemCoupon = true;

        boolean isDineIn = false;
        int iDineIn = cursor.getInt(getIndexOfColumn(cursor, COL_IS_DINEIN));
        if (iDineIn != 0)
            isDineIn = true;

        boolean isDelivery = false;
        int iDelivery = cursor.getInt(getIndexOfColumn(cursor, COL_IS_DELIVERY));
        if (iDelivery != 0)
            isDelivery = true;

        boolean isTakeout = false;
        int iTakeout = cursor.getInt(getIndexOfColumn(cursor, COL_IS_TAKEOUT));
        if (iTakeout != 0)
            isTakeout = true;

        // Parsing throws IllegalArgumentException if a stored date does not fit this pattern, so
        // it must match the one in insertCoupon.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTime effBegDate = formatter.parseDateTime(cursor.getString(getIndexOfColumn(cursor, COL_EFFBEG_DATE)));
        DateTime effEndDate = formatter.parseDateTime(cursor.getString(getIndexOfColumn(cursor, COL_EFFEND_DATE)));

        // The constructor takes restaurant id before coupon id, and path before description; any
        // change to the constructor's parameters must keep these arguments in the same order.
        Coupon coupon = new Coupon(cursor.getInt(getIndexOfColumn(cursor, COL_RESTAURANTID)),
                                   cursor.getInt(getIndexOfColumn(cursor, COL_COUPONID)),
                                   cursor.getString(getIndexOfColumn(cursor, COL_COUPON_PATH)),
                                   cursor.getString(getIndexOfColumn(cursor, COL_DESCRIPTION)),
                                   cursor.getString(getIndexOfColumn(cursor, COL_PASSWORD)),
                                   effBegDate,
                                   effEndDate,
                                   cursor.getInt(getIndexOfColumn(cursor, COL_REMAINING)),
                                   isLimited,
                                   cursor.getDouble(getIndexOfColumn(cursor, COL_COUPON_VALUE)),
                                   cursor.getDouble(getIndexOfColumn(cursor, COL_MINIMUM_VALUE)),
                                   isSMQCoupon,
                                   isSpecificItemCoupon,
                                   cursor.getInt(getIndexOfColumn(cursor, COL_MENUID)),
                                   cursor.getInt(getIndexOfColumn(cursor, COL_ITEMID)),
                                   cursor.getInt(getIndexOfColumn(cursor, COL_ITEM_QTY)),
                                   isDineIn,
                                   isDelivery,
                                   isTakeout);

        return coupon;
    }

    private int getIndexOfColumn(Cursor cursor, String columnName){
        return cursor.getColumnIndex(columnName);
    }

}
