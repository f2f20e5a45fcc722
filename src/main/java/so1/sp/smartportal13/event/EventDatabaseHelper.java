package so1.sp.smartportal13.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * History of the Wi-Fi/GPS events shown, one row per source (a BSSID, or GpsService.GPS): when the
 * last event was shown (seconds) and how many seconds must pass before the next one.
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "event.db";
    static final int DB_VERSION = 1;
    static final String TABLE_HISTORY = "history";

    private static EventDatabaseHelper instance;

    public static class History {
        public long date;
        public long delay;
    }

    public static synchronized EventDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new EventDatabaseHelper(app);
        return instance;
    }

    private final Context context;

    private EventDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mac_addr TEXT NOT NULL UNIQUE, date INTEGER NOT NULL, delay INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    /** The last event shown for this source, or null when none was (or no source is given). */
    public History queryHistoryByMacAddr(String macAddr) {
        if (macAddr == null) return null;
        Cursor c = getReadableDatabase().query(TABLE_HISTORY, new String[]{"date", "delay"},
                "mac_addr=?", new String[]{macAddr}, null, null, null);
        try {
            if (!c.moveToFirst()) return null;
            History h = new History();
            h.date = c.getLong(0);
            h.delay = c.getLong(1);
            return h;
        } finally {
            c.close();
        }
    }

    /** Records an event shown at dateSec; it replaces the source's earlier record. */
    public long insertHistory(String macAddr, long dateSec, long delaySec) {
        ContentValues values = new ContentValues();
        values.put("mac_addr", macAddr);
        values.put("date", dateSec);
        values.put("delay", delaySec);
        return getWritableDatabase().insertWithOnConflict(TABLE_HISTORY, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
