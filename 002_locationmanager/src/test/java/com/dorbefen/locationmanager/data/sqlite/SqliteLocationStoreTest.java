/*
 * Writes rows of chosen ages straight into the table, then checks that prune removes rows by
 * comparing recorded_at, in seconds, against a cutoff of whole days.
 */
package com.dorbefen.locationmanager.data.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteLocationStoreTest {

    @Test
    public void theHelperCreatesTheTableAndPruneDropsRecordsOlderThanTheDays() {
        SqliteLocationStore store = new SqliteLocationStore(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long now = System.currentTimeMillis() / 1000;
        // Ages in seconds: 0, one day plus a minute (86460), and three days (259200). The row
        // added after the loop takes the table default, which makes four rows.
        for (long age : new long[] {0, 86400 + 60, 3 * 86400}) {
            ContentValues row = new ContentValues();
            row.put("data", "{}");
            row.put(DatabaseHelper.COLUMN_RECORDED_AT, now - age);
            db.insertOrThrow(DatabaseHelper.TABLE_NAME, null, row);
        }
        ContentValues fresh = new ContentValues();
        fresh.put("data", "{}");
        db.insertOrThrow(DatabaseHelper.TABLE_NAME, null, fresh);   // stamped now by the table

        // Two days is 172800 seconds, and only the 259200-second row is older, so 3 rows remain.
        store.prune(2);
        assertEquals(3, DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_NAME));
        // One day is 86400 seconds; the 86460-second row now falls past it, which leaves the two
        // fresh rows.
        store.prune(1);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, DatabaseHelper.TABLE_NAME));
    }
}
