/*
 * Executes a SQL script from the app's assets against a given database, one statement at a time.
 * importSql streams the asset line by line into one shared builder while tracking whether it is
 * inside a single-quoted string, and hands each finished statement to execute, which trims it,
 * clears the builder and skips blanks.
 */
package com.caldetro.tgexpress.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs SQL scripts shipped as assets.
 */
public class FileHelper {

    /**
     * Runs each ';'-terminated statement of the asset in turn. A ';' inside a quoted string does
     * not end a statement, and lines starting with "--" are skipped. A read failure is rethrown
     * as a RuntimeException.
     */
    public static void importSql(Context context, SQLiteDatabase db, String assetName) {
        StringBuilder statement = new StringBuilder();
        boolean inQuote = false;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!inQuote && line.trim().startsWith("--")) {
                        continue;
                    }
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        // A doubled quote ('') inside a string toggles twice and leaves inQuote
                        // unchanged, so escaped quotes do not end the string.
                        if (c == '\'') {
                            inQuote = !inQuote;
                        }
                        if (c == ';' && !inQuote) {
                            execute(db, statement);
                        } else {
                            statement.append(c);
                        }
                    }
                    // The line break is kept so that a statement spanning lines does not run its
                    // words together.
                    statement.append('\n');
                }
                // Flushes a final statement that has no closing ';'.
                execute(db, statement);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to import " + assetName, e);
        }
    }

    private static void execute(SQLiteDatabase db, StringBuilder statement) {
        String sql = statement.toString().trim();
        statement.setLength(0);
        if (sql.length() > 0) {
            db.execSQL(sql);
        }
    }
}
