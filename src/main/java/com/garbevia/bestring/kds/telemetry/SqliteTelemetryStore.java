package com.garbevia.bestring.kds.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite-backed telemetry store. Single table, AUTOINCREMENT id is the drain
 * cursor, capacity-capped by deleting the oldest rows on insert so the buffer
 * stays bounded.
 */
public class SqliteTelemetryStore extends SQLiteOpenHelper implements TelemetryStore {
    /**
     * With capacity 10,000, the 10,001st insert deletes the single oldest row and returns 1.
     */
    public static final int CAPACITY = 10_000;

    private static final String NAME = "kds_telemetry.db";
    private static final int VERSION = 1;
    private static final String TABLE = "telemetry_event";

    private final int capacity;

    public SqliteTelemetryStore(Context context) {
        this(context, CAPACITY);
    }

    /** Package-visible: lets the capacity be overridden. */
    SqliteTelemetryStore(Context context, int capacity) {
        // The application context is used so the helper does not hold on to an Activity.
        super(context.getApplicationContext(), NAME, null, VERSION);
        this.capacity = capacity;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE + " ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "action TEXT NOT NULL,"
                        + "occurredAtMs INTEGER NOT NULL,"
                        + "detailJson TEXT"
                        + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On a schema bump the buffer is dropped and rebuilt rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public int append(EventAction action, long occurredAtMs, String detailJson) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("action", action.name());
        values.put("occurredAtMs", occurredAtMs);
        values.put("detailJson", detailJson);
        // A failed insert is not reported; the size check below still runs.
        db.insert(TABLE, null, values);

        // Counting after the insert costs an extra query on every append.
        int excess = size() - capacity;
        if (excess <= 0) {
            return 0;
        }

        // Evict the oldest rows by AUTOINCREMENT id through a subquery.
        db.execSQL(
                "DELETE FROM " + TABLE
                        + " WHERE id IN (SELECT id FROM " + TABLE
                        + " ORDER BY id ASC LIMIT " + excess + ")");
        // The subquery is needed because a plain DELETE with ORDER BY and LIMIT is not available
        // in every SQLite build.
        return excess;
    }

    @Override
    public List<TelemetryEvent> peek(int limit) {
        List<TelemetryEvent> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // try-with-resources so the cursor is always closed.
        try (Cursor cursor = db.query(
                TABLE,
                new String[]{"id", "action", "occurredAtMs", "detailJson"},
                null, null, null, null,
                "id ASC")) {

            // Reads on until the limit of known rows, so unknown rows never fill a batch.
            while (result.size() < limit && cursor.moveToNext()) {
                EventAction action;
                try {
                    // A skipped row takes no place in the batch, and deleteUpTo() later removes it
                    // along with its batch.
                    action = EventAction.valueOf(cursor.getString(1));
                } catch (IllegalArgumentException ignore) {
                    // An action this build does not know: skipped.
                    continue;
                }

                result.add(new TelemetryEvent(
                        cursor.getLong(0),
                        action,
                        cursor.getLong(2),
                        cursor.getString(3)));
            }
        }

        return result;
    }

    @Override
    public void deleteUpTo(long lastId) {
        // A row with a higher id that was appended during shipping survives, because ids only
        // grow.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE id <= " + lastId);
    }

    @Override
    public int size() {
        try (Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            // COUNT(*) always returns one row, so the fallback to 0 is only a guard.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
