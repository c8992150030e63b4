/*
 * Describes the Loyalty table, with loy_-prefixed columns, to ModelBase and adds sumAmount to
 * total the stored amounts; the create and upgrade hooks only delegate.
 */
package nl.jalsatia.social.data.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyModel extends ModelBase {

    public static final String TABLE_NAME = "Loyalty";
    public static final String PREFIX = "loy_";

    public static final String COL_DATETIME = PREFIX+"datetime";
    public static final String COL_TARGET_ID = PREFIX+"targetId";
    public static final String COL_AMOUNT = PREFIX+"amount";

    /**
     * All three columns get the same type, FIELD_TYPE_INTEGER, in the map.
     */
    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>()
    {{
        put(COL_TARGET_ID, FIELD_TYPE_INTEGER);
        put(COL_AMOUNT, FIELD_TYPE_INTEGER);
        put(COL_DATETIME, FIELD_TYPE_INTEGER);
    }};

    public LoyaltyModel(SQLiteDatabase db) {
        // Passes "_id" where LoyaltyHistoryModel passes its beacon id column.
        super(db, TABLE_NAME, columnMap, "_id", PREFIX);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);
    }

    /**
     * Sums amount over rows whose _deleted is 0. A SUM without GROUP BY always returns exactly one
     * row, so moveToFirst succeeds; when no rows match, that row holds NULL.
     */
    public long sumAmount() {
        Cursor cursor = db.rawQuery("SELECT SUM( "+COL_AMOUNT+" ) FROM "+TABLE_NAME+" WHERE _deleted = 0 ", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) :  0;
        } finally {
            cursor.close();
        }
    }

}
