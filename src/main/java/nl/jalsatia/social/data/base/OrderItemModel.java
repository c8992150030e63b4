/*
 * Maps shop order items to the OrderItem table and turns its rows into OrderItem objects.
 * ModelBase supplies table setup, JSON conversion and the dirty and deleted bookkeeping. This
 * class adds a typed reader and a write that merges one item into the table without marking it
 * dirty. Rows are keyed on the item id column, not on COL_ID.
 */
package nl.jalsatia.social.data.base;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.fragments.shop.OrderItem;
import nl.jalsatia.social.helper.L;

import org.json.JSONException;

public class OrderItemModel extends ModelBase {
    public static final String TABLE_NAME = "OrderItem";

    public static final String PREFIX = "oit_";
    public static final String COL_ID = PREFIX+"id";
    public static final String COL_INDEX = PREFIX+"index";
    public static final String COL_AMOUNT = PREFIX+"amount";
    public static final String COL_PRICE = PREFIX+"price";
    public static final String COL_NAME = PREFIX+"name";
    public static final String COL_DESCRIPTION = PREFIX+"description";
    public static final String COL_ITEM_ID = PREFIX+"itemId";
    public static final String COL_ORDER_ID = PREFIX+"orderId";

    private static final Map<String, Integer> columnMap = new HashMap<String, Integer>() {
        {
            put(COL_ID, FIELD_TYPE_INTEGER);
            put(COL_INDEX, FIELD_TYPE_INTEGER);
            put(COL_AMOUNT, FIELD_TYPE_INTEGER);
            put(COL_PRICE, FIELD_TYPE_FLOAT);
            put(COL_NAME, FIELD_TYPE_STRING);
            put(COL_DESCRIPTION, FIELD_TYPE_STRING);
            put(COL_ITEM_ID, FIELD_TYPE_INTEGER);
            put(COL_ORDER_ID, FIELD_TYPE_INTEGER);
        }
    };

    public OrderItemModel(SQLiteDatabase db) {
        // Because COL_ITEM_ID is the primary key, onCreate adds UNIQUE to it, and updateNotDirty
        // and deleteById find rows by it, so the table holds at most one row per item id, whatever
        // its order id.
        super(db, TABLE_NAME, columnMap, COL_ITEM_ID, PREFIX);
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
     * @return List with all OrderItems in
     */
    @SuppressLint("Range")
    public List<OrderItem> getOrderItems() {
        List<OrderItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // There is no WHERE clause, so unlike select() this also returns rows with _deleted =
            // 1 and carries their flag into setDeleted; rows come back sorted by the stored index.
            cursor = db.rawQuery("SELECT * FROM " + OrderItemModel.TABLE_NAME + " ORDER BY " + OrderItemModel.COL_INDEX, null);
            while (cursor.moveToNext()) {
                OrderItem orderItem = new OrderItem();
                orderItem.setId(cursor.getInt(cursor.getColumnIndex(OrderItemModel.COL_ID)));
                orderItem.setIndex(cursor.getInt(cursor.getColumnIndex(OrderItemModel.COL_INDEX)));
                orderItem.setAmount(cursor.getInt(cursor.getColumnIndex(OrderItemModel.COL_AMOUNT)));
                orderItem.setPrice(cursor.getDouble(cursor.getColumnIndex(OrderItemModel.COL_PRICE)));
                orderItem.setName(cursor.getString(cursor.getColumnIndex(OrderItemModel.COL_NAME)));
                orderItem.setDescription(cursor.getString(cursor.getColumnIndex(OrderItemModel.COL_DESCRIPTION)));
                orderItem.setItemId(cursor.getInt(cursor.getColumnIndex(OrderItemModel.COL_ITEM_ID)));
                orderItem.setOrderId(cursor.getInt(cursor.getColumnIndex(OrderItemModel.COL_ORDER_ID)));
                // The flag columns hold 0 or 1 as integers, so any value above zero becomes true.
                orderItem.setDirty(cursor.getInt(cursor.getColumnIndex(ModelBase.COL_DIRTY)) > 0);
                orderItem.setDeleted(cursor.getInt(cursor.getColumnIndex(ModelBase.COL_DELETED)) > 0);

                list.add(orderItem);
            }
        } finally {
            // The cursor is still null if rawQuery throws, so this check keeps close() from being
            // called on null in that case.
            if (cursor != null) cursor.close();
        }
        L.i("Reading orderItems count: " + list.size());
        return list;
    }

    public void updateOrInsert(OrderItem orderItem) throws JSONException {
        // updateNotDirty runs first, and insertNotDirty runs only if it changed no rows.
        // toContentValues puts "oit_" before each key, so toJson keys carry no prefix, and neither
        // path sets _dirty.
        updateOrInsertNotDirty(orderItem.toJson());
    }
}
