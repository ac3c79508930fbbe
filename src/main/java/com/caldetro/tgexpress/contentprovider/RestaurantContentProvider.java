/*
 * Exposes the app's SQLite database as an Android ContentProvider under one authority. Each path
 * is registered in a UriMatcher with an integer code, and query, insert, delete and update switch
 * on that code to pick the tables. Some cases also override the caller's projection, selection or
 * sort order. onCreate must run first: it builds the DataBaseHelper and opens the database, and
 * every other method takes its readable or writable database from that helper. Writes call
 * notifyChange on the request URI and query cursors watch their URI, so open cursors learn of
 * changes; URIs outside the handled set throw IllegalArgumentException.
 */
package com.caldetro.tgexpress.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class RestaurantContentProvider extends ContentProvider {

    // used for the UriMatcher
    private static final int B_MENUS_ID = 10;
    private static final int B_MENUS_ITEMS_ID = 20;
    private static final int MENU_ID = 30;
    private static final int ORDER_MAIN_ID = 40;
    private static final int ORDER_ITEM_ID = 50;
    /**
     * Kept distinct from ORDER_ITEM_ID so that update and delete, which accept only this code, can
     * tell a single-row URI from the table URI.
     */
    private static final int ORDER_ITEM_ID_ID = 51;
    private static final int OPTION_ID = 60;
    private static final int CARD_TYPE_ID = 70;
    private static final int OPTION_GROUP_ID = 80;
    private static final int HOUR_ID = 90;

    private static final String AUTHORITY = "com.caldetro.tgexpress.contentprovider";

    private static final String B_MENUS = "b_menus";
    public static final Uri B_MENUS_URI = Uri.parse("content://" + AUTHORITY + "/" + B_MENUS);

    private static final String B_MENUS_ITEMS = "b_menus_items";
    public static final Uri B_MENUS_ITEMS_URI = Uri.parse("content://" + AUTHORITY + "/" + B_MENUS_ITEMS);

    private static final String MENU = "menu";
    public static final Uri MENU_URI = Uri.parse("content://" + AUTHORITY + "/" + MENU);

    /**
     * The path is order, a reserved SQL word, which is why query and insert use the name quoted in
     * backticks instead of this string.
     */
    private static final String ORDER_MAIN = "order";
    public static final Uri ORDER_MAIN_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_MAIN);

    private static final String ORDER_ITEM = "order_item";
    public static final Uri ORDER_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_ITEM);

    private static final String OPTION = "option";
    public static final Uri OPTION_URI = Uri.parse("content://" + AUTHORITY + "/" + OPTION);

    private static final String CARD_TYPE = "b_card_type";
    public static final Uri CARD_TYPE_URI = Uri.parse("content://" + AUTHORITY + "/" + CARD_TYPE);

    private static final String OPTION_GROUP = "option_group";
    public static final Uri OPTION_GROUP_URI = Uri.parse("content://" + AUTHORITY + "/" + OPTION_GROUP);

    // hours
    private static final String HOUR = "b_hours";
    public static final Uri HOUR_URI = Uri.parse("content://" + AUTHORITY + "/" + HOUR);

    /**
     * URIs outside the registered paths match as NO_MATCH, which reaches the default branch of
     * every switch below and raises IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, B_MENUS, B_MENUS_ID);
        sURIMatcher.addURI(AUTHORITY, B_MENUS_ITEMS, B_MENUS_ITEMS_ID);
        sURIMatcher.addURI(AUTHORITY, MENU, MENU_ID);
        sURIMatcher.addURI(AUTHORITY, ORDER_MAIN, ORDER_MAIN_ID);
        sURIMatcher.addURI(AUTHORITY, ORDER_ITEM, ORDER_ITEM_ID);
        // The # pattern accepts only a numeric segment, so order_item/7 maps to 51 while
        // order_item/abc matches nothing; this is what lets delete and update place the segment
        // straight into SQL.
        sURIMatcher.addURI(AUTHORITY, ORDER_ITEM + "/#", ORDER_ITEM_ID_ID);
        sURIMatcher.addURI(AUTHORITY, OPTION, OPTION_ID);
        sURIMatcher.addURI(AUTHORITY, CARD_TYPE, CARD_TYPE_ID);
        sURIMatcher.addURI(AUTHORITY, OPTION_GROUP, OPTION_GROUP_ID);
        sURIMatcher.addURI(AUTHORITY, HOUR, HOUR_ID);
    }

    // database
    private DataBaseHelper database;

    @Override
    public boolean onCreate() {
        database = new DataBaseHelper(getContext());

        try {
            // Runs before the database is opened; an IOException here becomes an Error, which
            // stops provider start-up instead of returning false.
            DataBaseHelper.createDatabaseIfNotExists(getContext());
        } catch (IOException ioe) {
            Log.e("TGExpress", "Unable to create database");
            throw new Error("Unable to create database");
        }

        try {
            database.openDataBase();
        } catch(SQLException sqle) {
            throw sqle;
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Stays null except in the option-group case, which groups rows by description.
        String groupBy = null;

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Set the table
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
        case B_MENUS_ID:
            queryBuilder.setTables(B_MENUS);
            // For the two plain tables the caller's projection is replaced by a fixed column list,
            // while its selection, arguments and sort order are kept.
            projection = new String[] {"rowid _id", "i_restaurant_id", "i_menu_id", "c_menu_name"};
            break;
        case B_MENUS_ITEMS_ID:
            queryBuilder.setTables(B_MENUS_ITEMS);
            projection = new String[] {"rowid _id", "i_restaurant_id", "i_menu_id", "i_item_no", "c_item_name",
                    "c_item_description", "c_item_image", "c_item_option", "d_item_option_extra"};
            break;
        case MENU_ID:
            queryBuilder.setTables("b_menus, b_menus_items, b_item_price");

            // The three tables are joined through this WHERE clause, keeping only active prices
            // and active items. The caller's selection and sort order are replaced. The clause has
            // no placeholders, so selectionArgs must be null.
            selection = "b_menus.i_menu_id = b_menus_items.i_menu_id" +
                    " AND b_menus_items.i_menu_id = b_item_price.i_menu_id" +
                    " AND b_menus_items.i_item_no = b_item_price.i_item_no" +
                    " AND b_item_price.b_active = '1'" +
                    " AND b_menus_items.b_active_flag = '1' ";

            sortOrder = "b_menus_items.i_menu_id, b_menus_items.i_item_no";

            break;
        case ORDER_MAIN_ID:
            queryBuilder.setTables("`order`");
            break;
        case ORDER_ITEM_ID:
            queryBuilder.setTables("order_item, b_menus, b_menus_items");
            // The caller's selection is appended after AND, so it must be a non-null condition; a
            // null would be concatenated as the word null, and the query would return no rows.
            selection = "order_item.i_menu_id = b_menus.i_menu_id" +
                " AND order_item.i_menu_id = b_menus_items.i_menu_id" +
                " AND order_item.i_item_no = b_menus_items.i_item_no AND " +
                selection;
            break;
        case OPTION_ID:
            queryBuilder.setTables("dl_option");

            // Here the caller's selection is an id list, not a condition: passing 3,5,9 produces
            // opt_id in (3,5,9).
            selection = "opt_id in (" + selection + ")";
            break;
        case CARD_TYPE_ID:
            queryBuilder.setTables("b_card_type");
            break;
        case OPTION_GROUP_ID:
            queryBuilder.setTables("dl_option o,dl_option_group g");

            // Joins each option to its group, drops groups whose deletedFlag is not 0 and, through
            // groupBy, returns one row per group description for the given option ids.
            selection = "o.opt_groupid = g.opt_groupid" +
                    " AND g.deletedFlag = 0" +
                    " AND  o.opt_id in (" + selection + ")";
            groupBy = "opt_groupDesc";

            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The cursor is registered on the request URI so that it reports the notifyChange calls
        // that insert, delete and update make.
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db,
        		projection, selection, selectionArgs,
        		groupBy, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        String tableName = null;
        // Only the order, order_item and b_hours paths accept inserts; the other codes throw even
        // though query accepts them.
        switch (uriType) {
        case ORDER_MAIN_ID:
            tableName = "`order`";
            break;
        case ORDER_ITEM_ID:
            tableName = "order_item";
            break;
        case HOUR_ID:
            tableName = "b_hours";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and the result URI
        // appends it. A new order_item row 12 comes back as order_item/12, the numeric form that
        // update and delete accept; a failure yields a URI ending in /-1.
        long id = sqlDB.insert(tableName, null, values);
        getContext().getContentResolver().notifyChange(uri, null);

        return Uri.parse(uri + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
        case HOUR_ID:
            // The caller's selection is ignored, and a null WHERE clause removes every row in
            // b_hours.
            rowsDeleted = sqlDB.delete("b_hours", null, null);
            break;
        case ORDER_ITEM_ID_ID:
            id = uri.getLastPathSegment();
            // The last segment is numeric because the # pattern required it, so it can be joined
            // into the WHERE clause; order_item/7 deletes rowid = 7.
            rowsDeleted = sqlDB.delete("order_item", "rowid = "+ id, null);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Listeners are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
        case ORDER_ITEM_ID_ID:
            id = uri.getLastPathSegment();
            // Only single-row updates by rowid are handled here; the caller's selection and
            // arguments are ignored.
            rowsUpdated = sqlDB.update("order_item", values,
                    "rowid = " + id,
                    null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
