/*
 * Keeps one process-wide SQLiteDatabase named "speedoDb", opened lazily with the first caller's
 * context and handed to every later caller until closeDatabase; both methods lock the class, so
 * opening and closing cannot interleave.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SpeedoDatabase {

    private static SQLiteDatabase database = null;

    public synchronized static SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            database = context.openOrCreateDatabase("speedoDb", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    /**
     * Every branch leaves the field null, so the next getDatabase call opens a fresh handle.
     */
    public synchronized static void closeDatabase() {
        if (database != null) {
            if (database.isOpen()) {
                database.close();
                database = null;
            } else {
                database = null;
            }
        } else {
            database = null;
        }
    }

}
