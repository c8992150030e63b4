/*
 * Describes the LoyaltyHistory table for ModelBase: column names carry the lhi_ prefix, the beacon
 * id column is typed as a string and the datetime as an integer; the create and upgrade hooks only
 * delegate to the base class.
 */
package nl.jalsatia.social.data.base;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyHistoryModel extends ModelBase {

    public static final String TABLE_NAME = "LoyaltyHistory";
    public static final String PREFIX = "lhi_";

    public static final String COL_DATETIME = PREFIX+"datetime";
    /**
     * Its value is "lhi_targetId", and it is passed to the base constructor in the same position
     * where LoyaltyModel passes "_id".
     */
    public static final String COL_BEACON_ID = PREFIX+"targetId";

    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>()
    {{
        put(COL_BEACON_ID, FIELD_TYPE_STRING);
        put(COL_DATETIME, FIELD_TYPE_INTEGER);
    }};

    public LoyaltyHistoryModel(SQLiteDatabase db) {
        super(db, TABLE_NAME, columnMap, COL_BEACON_ID, PREFIX);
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
