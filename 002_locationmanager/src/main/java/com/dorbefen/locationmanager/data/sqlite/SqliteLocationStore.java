/*
 * Keeps location records in a SQLite database reached through DatabaseHelper and serves them
 * through the LocationStore interface. Each query or write first gets the handle from getDatabase,
 * which reopens it lazily, then runs inside a synchronized block on that database object; most
 * writes also run inside a transaction. The take methods write 1 into the rows they return and the
 * release methods write 0, alongside the 0 that toContentValues adds on insert. Rows become
 * LocationRecord objects through fromCursor, and new rows are built from JSON by toContentValues.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.location.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores Locations in Sqlite.
 */
public class SqliteLocationStore implements LocationStore {
    private static final String LOG_TAG = StringDecoder.decode("");

    private Context context;
    /**
     * Cached handle, replaced by getDatabase whenever it is null or has been closed; close() only
     * closes it, so the next operation reopens it.
     */
    private SQLiteDatabase database;

    public SqliteLocationStore(Context context) {
        super();
        this.context = context;
        // Opens the database eagerly so the handle is ready before the first operation; a failure
        // here is only logged.
        getDatabase();
    }

    /**
     * Returns the cached handle, reopening it through DatabaseHelper when it is null or closed. If
     * opening throws SQLiteCantOpenDatabaseException, the error is logged and the field is
     * returned unchanged, so the caller gets whatever handle was held before, possibly null.
     */
    private SQLiteDatabase getDatabase() {
        if ((database == null) || !database.isOpen()) {
            try {
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logInfo(StringDecoder.decode(""));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logError(StringDecoder.decode(""));
                e.printStackTrace();
            }
        }
        return database;
    }

    @Override
    public List getAll() {
        Cursor cursor = null;
        List result = new ArrayList();
        SQLiteDatabase db = getDatabase();
        // Locking the database object keeps this read from interleaving with other operations of
        // this store that lock the same object.
        synchronized (db) {
            try {
                // The query passes no selection, grouping, ordering or limit, so one
                // LocationRecord is built for each row in the order the query yields them.
                cursor = db.query(false, StringDecoder.decode(""), null, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    result.add(fromCursor(cursor));
                }
            } finally {
                // Closed in finally so the cursor is released even if building a record throws.
                if (cursor != null) cursor.close();
            }
        }
        return result;
    }

    @Override
    public List takeBatch(Integer limit) {
        Cursor cursor = null;
        List result  = new ArrayList();
        SQLiteDatabase db = getDatabase();
        String  take = null;
        // A positive limit becomes the LIMIT string, so 50 gives "50"; zero or a negative value
        // leaves it null, so the query is not limited.
        if (limit > 0) {
            take = limit.toString();
        }
        synchronized (db) {
            try {
                cursor = db.query(false, StringDecoder.decode(""), null, StringDecoder.decode(""), null, null, null, null, take);

                List<Integer> lockedIds = new ArrayList();
                while (cursor.moveToNext()) {
                    // Column 0 of each row supplies the id used to mark that row below.
                    lockedIds.add(cursor.getInt(0));
                    result.add(fromCursor(cursor));
                }

                ContentValues values = new ContentValues();
                values.put(StringDecoder.decode(""), 1);

                // The collected ids are joined into one where condition and written with value 1
                // in a single update, inside the lock but outside any transaction. The logged
                // count is the number of rows that update touched.
                int lockedRows = db.update(StringDecoder.decode(""), values, StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), lockedIds) + StringDecoder.decode(""), null);
                TSLog.logInfo(StringDecoder.decode("") + lockedRows + StringDecoder.decode(""));
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return result;
    }

    /**
     * Retrieves the first matching record and flags it in the table.
     * @return the record, or null if none matched
     */
    @Nullable
    @Override
    public LocationRecord takeFirst() {
        Cursor cursor = null;
        SQLiteDatabase database = getDatabase();
        synchronized(database) {
            try {
                // Selection, order and limit arguments are passed so that the first row of the
                // result is the one taken.
                cursor = database.query(false, StringDecoder.decode(""), null, StringDecoder.decode(""), null, null, null, StringDecoder.decode(""), StringDecoder.decode(""));

                if (cursor.moveToFirst()) {
                    LocationRecord record = fromCursor(cursor);
                    ContentValues values = new ContentValues();
                    values.put(StringDecoder.decode(""), 1);

                    // Only the returned record is marked, matched by its id; the record is
                    // returned after the finally block has closed the cursor.
                    int affectedRows = database.update(StringDecoder.decode(""), values, StringDecoder.decode("") + record.id, null);
                    TSLog.logInfo(StringDecoder.decode("") + affectedRows + StringDecoder.decode(""));

                    return record;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Reached when the query yields no row.
        return null;
    }

    @Override
    public boolean release(LocationRecord record) {
        boolean result = false;

        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(""), 0);

            // The record id is bound as a parameter, and the result is true only when exactly one
            // row changed, so an unknown id gives false.
            int affectedRows = db.update(StringDecoder.decode(""), values, StringDecoder.decode(""), new String[]{record.id.toString()});

            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.logInfo(StringDecoder.decode("") + record.label);
            result = (affectedRows == 1);
        }

        return result;
    }

    @Override
    public boolean releaseBatch(List results) {
        SQLiteDatabase db = getDatabase();

        // Ids are collected before locking; each element must be a LocationRecord or the cast
        // throws.
        List<Integer> ids = new ArrayList();
        for (Object obj : results) {
            LocationRecord record = (LocationRecord) obj;
            ids.add(record.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecoder.decode(""), 0);

        Integer affectedRows;

        boolean success = false;

        synchronized (db) {
            db.beginTransaction();

            affectedRows = db.update(StringDecoder.decode(""), values, StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""), null);

            // Success requires the update count to equal the list size. If the list holds the same
            // record twice, its row is counted once and the method returns false. The transaction
            // is committed either way, so the rows that did match stay released.
            success = (affectedRows == results.size());
            if (success) {
                TSLog.logInfo(StringDecoder.decode("") + affectedRows + StringDecoder.decode(""));
            } else {
                TSLog.logError(StringDecoder.decode("") + affectedRows + StringDecoder.decode(""));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return success;
    }

    @Override
    public boolean releaseAll() {

        SQLiteDatabase db = getDatabase();
        boolean result = false;

        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(""), 0);
            // A null where clause updates every row in the table.
            int affectedRows = db.update(StringDecoder.decode(""), values, null, null);

            db.setTransactionSuccessful();
            db.endTransaction();

            result = (affectedRows >= 0);
        }

        return result;
    }

    @Override
    public boolean insert(JSONObject json, int maxRows) {
        SQLiteDatabase db = getDatabase();
        // The values are built before the lock is taken.
        ContentValues values = toContentValues(json);
        long result;
        synchronized (db) {
            db.beginTransaction();

            // SQLiteDatabase.insert returns the new row id or -1 on error; the result is checked
            // only after the transaction ends.
            result = db.insert(StringDecoder.decode(""), null, values);
            try {
                // This field only feeds the log message; if it is missing, a stack trace is
                // printed and the insert is still committed.
                String action = json.getString(StringDecoder.decode(""));
                TSLog.logInfo(StringDecoder.decode("") + action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (result > -1) {
            // A negative maxRows skips trimming. Zero or more calls trimTo, which takes the lock
            // again in its own transaction after this one has ended.
            if (maxRows >= 0) {
                trimTo(maxRows);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes records from the table, using the given limit in the delete condition.
     * @param limit the limit used in the delete condition
     */
    public void trimTo(int limit) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logInfo(StringDecoder.decode("") + limit);
            // The limit is concatenated into the delete condition between two decoded fragments
            // rather than bound as an argument.
            String whereClause = StringDecoder.decode("") + limit + StringDecoder.decode("");
            db.delete(StringDecoder.decode(""), whereClause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int days) {
        SQLiteDatabase db = getDatabase();
        // The cutoff is in seconds: with days = 7 it is now/1000 minus 604800, and the 86400L
        // literal keeps the multiplication in long arithmetic. Rows whose recorded-at value is
        // below the cutoff are deleted without a transaction.
        long cutoff = System.currentTimeMillis() / 1000 - days * 86400L;
        synchronized (db) {
            db.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper.COLUMN_RECORDED_AT + " < ?", new String[]{Long.toString(cutoff)});
        }
    }

    @Override
    public void deleteById(int id) {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logInfo(StringDecoder.decode("") + id + StringDecoder.decode(""));
            // The id is concatenated into the condition, and the number of deleted rows is not
            // checked.
            db.delete(StringDecoder.decode(""), StringDecoder.decode("") + id + StringDecoder.decode(""), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean delete(LocationRecord record) {
        SQLiteDatabase db = getDatabase();
        int affectedRows;

        synchronized (db) {
            db.beginTransaction();

            // The id is bound as a parameter. A count other than 1 is logged as a warning and
            // makes the method return false, but the transaction still commits.
            affectedRows = db.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[]{record.id.toString()});
            if (affectedRows == 1) {
                TSLog.logInfo(StringDecoder.decode("") + record.label);
            } else {
                TSLog.logWarning(StringDecoder.decode("") + record.label);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return (affectedRows == 1);
    }

    @Override
    public void deleteBatch(List results) {
        SQLiteDatabase db = getDatabase();
        List<Integer> ids = new ArrayList();
        for (Object obj : results) {
            LocationRecord record = (LocationRecord) obj;
            ids.add(record.id);
        }


        Integer affectedRows;
        synchronized (db) {
            db.beginTransaction();
            // One delete covers the whole joined id list.
            affectedRows = db.delete(StringDecoder.decode(""), StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""), null);
            // The records are flagged as deleted only when every one of them was removed. On a
            // mismatch none are flagged, even though the matched rows are gone once the
            // transaction commits.
            if (affectedRows == results.size()) {
                TSLog.logInfo(StringDecoder.decode("") + affectedRows + StringDecoder.decode(""));
                for (Object obj : results) {
                    LocationRecord record = (LocationRecord) obj;
                    record.deleted = true;
                }
            } else {
                TSLog.logWarning(StringDecoder.decode("") + affectedRows + StringDecoder.decode(""));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean deleteAll() {
        SQLiteDatabase db = getDatabase();
        synchronized (db) {
            db.beginTransaction();
            // A null where clause removes all rows; true is returned without checking the count.
            db.delete(StringDecoder.decode(""), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    @Override
    public int count() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;
        // The first column of the first row is returned as the count, and the cursor is closed in
        // finally after the value has been read.
        String sql = StringDecoder.decode("");
        synchronized (db) {
            try {
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public void close() {
        // Only an open handle is closed. The field is kept, and getDatabase reopens it on the next
        // operation because it checks isOpen.
        if ((database != null) && database.isOpen()) {
            TSLog.logTagged(StringDecoder.decode(""));
            database.close();
        }
    }

    /**
     * Builds a record bound to this store from one integer and two string columns looked up by
     * name, so it does not depend on the column order of the query. The cursor must already be
     * positioned on a row.
     */
    private LocationRecord fromCursor(Cursor cursor) {
        return new LocationRecord(
                this,
                cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decode(""))),
                cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")))
        );
    }

    /**
     * Puts the whole JSON text, one field read from the JSON, and 0. If that field is missing, the
     * JSONException stops the remaining puts, leaving only the JSON text in the map, and insert
     * still writes it.
     */
    private ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecoder.decode(""), json.toString());
            values.put(StringDecoder.decode(""), json.getString(StringDecoder.decode("")));
            values.put(StringDecoder.decode(""), 0);
        } catch (JSONException e) {
            TSLog.logError(e.getMessage());
            e.printStackTrace();
        }

        return values;
    }
}
