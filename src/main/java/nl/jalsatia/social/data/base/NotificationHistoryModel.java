/*
 * Maps notification history rows to the NotificationHistory table, which has two integer columns
 * keyed on the info id; all reads and writes come from ModelBase, and the overrides only pass the
 * calls through.
 */
package nl.jalsatia.social.data.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class NotificationHistoryModel extends ModelBase {
    public static final String TABLE_NAME = "NotificationHistory";

    public static final String PREFIX = "nhi_";
    public static final String COL_INFO_ID = PREFIX + "infoId";
    public static final String COL_DATETIME = PREFIX + "datetime";

    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>() {
        {
            put(COL_INFO_ID, FIELD_TYPE_INTEGER);
            put(COL_DATETIME, FIELD_TYPE_INTEGER);
        }
    };

    public NotificationHistoryModel(SQLiteDatabase db) {
        // With COL_INFO_ID as primary key, onCreate marks that column UNIQUE, and byId,
        // updateNotDirty and deleteById all find rows by it.
        super(db, TABLE_NAME, columnMap, COL_INFO_ID, PREFIX);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);
    }

}
