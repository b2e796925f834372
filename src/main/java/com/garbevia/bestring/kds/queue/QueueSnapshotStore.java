package com.garbevia.bestring.kds.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The last saved queue snapshot, so a restart or an outage can show the last
 * known queue rather than an empty one.
 *
 * <p>A snapshot is small, so the store is read whole and replaced whole.
 */
public class QueueSnapshotStore extends SQLiteOpenHelper {

    private static final String NAME = "kds_queue.db";
    private static final int VERSION = 1;
    private static final String TABLE = "queue_order";
    private static final String META = "queue_meta";

    public QueueSnapshotStore(Context context) {
        // The application context is kept so the helper does not hold an activity alive.
        super(context.getApplicationContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "orderId TEXT PRIMARY KEY,"
                + "pickupCode TEXT,"
                + "guestName TEXT,"
                + "fulfillmentStatus INTEGER NOT NULL,"
                + "placedAtMs INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + META + " (k TEXT PRIMARY KEY, v INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A snapshot is disposable; rebuilding beats migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + META);
        // Every version change rebuilds from scratch; the next save() refills the tables.
        onCreate(db);
    }

    /** Replaces the snapshot with {@code orders} and stamps {@code fetchedAtMs}. */
    public void save(List<QueueOrder> orders, long fetchedAtMs) {
        SQLiteDatabase db = getWritableDatabase();
        // Delete and inserts share one transaction, so a crash mid-save keeps the previous
        // snapshot whole.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (QueueOrder o : orders) {
                ContentValues v = new ContentValues();
                v.put("orderId", o.getOrderId());
                v.put("pickupCode", o.getPickupCode());
                v.put("guestName", o.getGuestName());
                v.put("fulfillmentStatus", o.getFulfillmentStatus());
                v.put("placedAtMs", o.getPlacedAtMs());
                // Items, timings and stateSinceMs are not stored; loaded orders get defaults.
                db.insert(TABLE, null, v);
            }
            ContentValues meta = new ContentValues();
            meta.put("k", "fetchedAtMs");
            meta.put("v", fetchedAtMs);
            // CONFLICT_REPLACE keeps a single fetchedAtMs row.
            db.insertWithOnConflict(META, null, meta, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The saved snapshot, oldest first (the queue's FIFO order). Empty when none. */
    public List<QueueOrder> load() {
        List<QueueOrder> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"orderId", "pickupCode", "guestName", "fulfillmentStatus", "placedAtMs"},
                null, null, null, null, "placedAtMs ASC")) {
            while (c.moveToNext()) {
                out.add(new QueueOrder(c.getString(0), c.getString(1), c.getString(2),
                        c.getInt(3), c.getLong(4)));
            }
        }
        return out;
    }

    /** When the saved snapshot was fetched, or 0 when none has been. */
    public long loadFetchedAtMs() {
        try (Cursor c = getReadableDatabase().query(META, new String[]{"v"},
                "k = ?", new String[]{"fetchedAtMs"}, null, null, null)) {
            // 0 stands for no fetch ever saved.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }
}
