/*
 * Keeps integer-keyed string settings for one table, reading through a write-behind cache and
 * writing back to SQLite in batches. A read checks the cache first, falls back to a direct query
 * and caches any hit, while a put goes only to the cache. The cache's writer opens a transaction
 * in preWrite, applies each entry in write and commits in flush, so preWrite must run before write
 * in each batch. The typed getters and setters convert through decimal strings.
 */
package app.config.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import app.util.MiscUtils;

import java.util.Locale;

import log.Logger;

/**
 * Configuration storage base
 */
public abstract class ConfigStorageBase {
    SQLiteOpenHelper dbHelper;
    String tableName;
    /**
     * The cache calls back into this writer to persist pending entries; its db field holds the
     * open transaction between preWrite and flush.
     */
    WriteBehindCache.CacheWriter cacheWriter;
    WriteBehindCache<Integer, String> cache;

    public ConfigStorageBase(SQLiteOpenHelper dbHelper, String table, Looper looper) {
        this.dbHelper = dbHelper;
        tableName = table;
        cacheWriter = new WriteBehindCache.CacheWriter<Integer, String>() {
            SQLiteDatabase db;

            @Override
            public boolean preWrite() {
                Logger.verbose("ConfigStorageBase", "preWrite");

                // A non-null db means a transaction is already open, so no second one is started
                // and false is returned.
                if (db != null) {
                    return false;
                }

                db = ConfigStorageBase.this.dbHelper.getWritableDatabase();
                db.beginTransaction();
                return true;
            }

            @Override
            public void write(WriteBehindCache<Integer, String> cache, WriteBehindCache.Entry<Integer, String> entry) {

                // entry type 1 saves the value, 2 removes it
                if (1 == entry.type) {
                    // The row is looked up first to choose update over insert, because key is the
                    // primary key and a second insert of the same key would violate it.
                    String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d",
                            tableName, "key", entry.key);
                    Cursor cursor = db.rawQuery(sql, null);
                    boolean exists = cursor.moveToFirst();
                    cursor.close();

                    ContentValues values = new ContentValues();
                    values.put("key", entry.key);
                    values.put("value", entry.value);

                    if (exists) {
                        String whereClause = "key=?";
                        String[] whereArgs = {String.valueOf(entry.key)};
                        db.update(tableName, values, whereClause, whereArgs);
                    } else {
                        db.insert(tableName, null, values);
                    }
                } else if (2 == entry.type) {
                    String whereClause = "key=?";
                    String[] whereArgs = {String.valueOf(entry.key)};
                    db.delete(tableName, whereClause, whereArgs);
                }
            }

            @Override
            public void flush() {
                Logger.verbose("ConfigStorageBase", "postWrite");

                if (db != null) {
                    // Marking the transaction successful before ending it commits the batch;
                    // ending it without the mark would roll back every write since preWrite.
                    // Clearing db lets the next preWrite open a fresh transaction.
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db = null;
                }
            }
        };

        cache = new WriteBehindCache<>(cacheWriter, looper, 40);
    }

    /**
     * Returns null when the key is neither cached nor stored; a value found in the database is put
     * into the cache before it is returned.
     */
    public String getString(int key) {
        String value = cache.get(key);

        if (value == null) {
            value = queryValueFromDb(key);

            if (value != null) {
                cache.put(key, value);
            }
        }

        return value;
    }

    /**
     * Returns defaultValue for a missing, empty or non-numeric value: "12" gives 12, while "1.5"
     * makes Long.parseLong throw and gives the default.
     */
    public long getLong(int key, long defaultValue) {
        String value = getString(key);

        if (MiscUtils.isEmptyString(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            Logger.error("ConfigStorageBase", "parse long failed: " + e.getMessage());
        }

        return defaultValue;
    }

    public int getInt(int key, int defaultValue) {
        String value = getString(key);

        if (MiscUtils.isEmptyString(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            Logger.error("ConfigStorageBase", "parse int failed: " + e);
        }

        return defaultValue;
    }

    /**
     * Only the cache is updated here; the value reaches the table through the cache's writer.
     */
    public void putString(int key, String value) {
        cache.put(key, value);
    }

    public void putLong(int key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putInt(int key, int value) {
        putString(key, String.valueOf(value));
    }

    // 提交后台同步数据库。
    public void flush() {
        cache.flush(true);
    }

    String queryValueFromDb(int key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Locale.ENGLISH keeps the %d key in ASCII digits whatever the device locale is, so the
        // SQL compares against a plain number.
        String sql =
                String.format(Locale.ENGLISH, "select * from %s where %s=%d", tableName, "key", key);

        Cursor cursor = db.rawQuery(sql, null);
        String value = null;

        if (cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }

        cursor.close();
        return value;
    }
}
