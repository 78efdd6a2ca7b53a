/*
 * Lets producers append event JSON to one SQLite table. The single uploader thread blocks until
 * rows exist, reads a batch oldest first, and deletes that batch after a successful upload. All
 * three methods lock the same instance. waitForEvents releases that lock while waiting, so an
 * insert can proceed and wake it.
 */
package com.inmobi.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.inmobi.analytics.util.AnalyticsUtils;

import java.util.List;

/**
 * Stores events until the uploader has sent them. Each event is one row holding its JSON, in
 * insertion order.
 */
public class AnalyticsDatabaseManager extends SQLiteOpenHelper {

    private static AnalyticsDatabaseManager instance = null;

    private AnalyticsDatabaseManager(Context context) {
        super(context, "im_analytics.db", null, 1);
    }

    /**
     * Opens the store with the context given to AnalyticsUtils.setContext.
     */
    public synchronized static AnalyticsDatabaseManager getInstance() {
        if (instance == null) {
            // AnalyticsUtils.setContext must have run before the first call, because the context
            // is read only once, here.
            instance = new AnalyticsDatabaseManager(AnalyticsUtils.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, which lets deleteEvents remove a
        // batch by an upper id bound.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the event and wakes an uploader waiting in waitForEvents.
     */
    public synchronized void insertEvents(AnalyticsEvents event) {
        ContentValues values = new ContentValues();
        values.put("event", event.toJSON());
        getWritableDatabase().insert("events", null, values);
        notifyAll();
    }

    /**
     * Blocks while nothing is stored. Then adds up to limit events to the list, oldest first, and
     * returns the row id of the last one added.
     */
    public synchronized long waitForEvents(List<String> events, int limit) throws InterruptedException {
        while (true) {
            // Rows come ordered by id, with the limit passed as text. With ids 3 to 60 and a limit
            // of 50, it adds 3 to 52 and returns 52.
            Cursor cursor = getReadableDatabase().query("events", new String[] {"id", "event"},
                    null, null, null, null, "id", Integer.toString(limit));
            long lastId = -1;
            try {
                while (cursor.moveToNext()) {
                    lastId = cursor.getLong(0);
                    events.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            if (lastId >= 0) {
                return lastId;
            }
            // An empty read added nothing to the list, so looping after the wake-up cannot
            // duplicate entries; -1 marks that empty read.
            wait();
        }
    }

    /**
     * Removes the events sent, those up to and including lastId.
     */
    public synchronized void deleteEvents(long lastId) {
        // Rows inserted after the batch was read have higher ids and stay for the next batch.
        getWritableDatabase().delete("events", "id <= ?", new String[] {Long.toString(lastId)});
    }
}
