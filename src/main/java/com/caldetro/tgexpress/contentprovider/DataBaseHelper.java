/*
 * Adds a one-shot creation step and an explicit open call to the shared RestaurantOpenHelper.
 */
package com.caldetro.tgexpress.contentprovider;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;

/**
 * The helper every data source uses. It opens the same restaurant.db as RestaurantOpenHelper,
 * whose onCreate builds the schema from the create_restaurant.sql asset when the file is new.
 */
public class DataBaseHelper extends RestaurantOpenHelper {

    public DataBaseHelper(Context context) {
        super(context);
    }

    /**
     * Opens the database once, so that a missing file is created and its schema built. A failure
     * of the schema script is reported as an IOException.
     */
    public static void createDatabaseIfNotExists(Context context) throws IOException {
        DataBaseHelper helper = new DataBaseHelper(context);
        try {
            // Opening the database is what triggers its creation. The returned handle is not kept.
            helper.getWritableDatabase();
        } catch (RuntimeException e) {
            // Wraps any runtime failure with its cause attached, so callers only have to handle
            // IOException.
            throw new IOException("Unable to create database", e);
        } finally {
            // Runs in every case, so this check never leaves the helper open.
            helper.close();
        }
    }

    public void openDataBase() throws SQLException {
        // The handle is discarded; this call only opens the database, or creates it, ahead of
        // later queries.
        getWritableDatabase();
    }
}
