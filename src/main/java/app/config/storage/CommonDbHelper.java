/*
 * Opens the "common.db" SQLite database at schema version 1 and creates the sysconfig table of
 * integer keys and text values when the database is first created; an upgrade only logs.
 */
package app.config.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import log.Logger;

/**
 * Common db helper
 */
public class CommonDbHelper extends SQLiteOpenHelper {
    // log tag
    private static String tag = "CommonDBHelper";

    public CommonDbHelper(Context context) {
        super(context, "common.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(tag, "onCreate");
        // The if not exists guard makes this statement harmless when the table is already present.
        db.execSQL("CREATE TABLE if not exists sysconfig ( key integer PRIMARY KEY,value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(tag, "onUpgrade");
    }
}
