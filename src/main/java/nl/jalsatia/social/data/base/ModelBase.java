package nl.jalsatia.social.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base table wrapper for one SQLite table. Every table also gets _id, _dirty and _deleted. Rows
 * are soft-deleted through _deleted and flagged for sync through _dirty. Most reads skip rows with
 * _deleted = 1.
 */
public class ModelBase {
    public static final String COL_ROW_ID = "_id";
    public static final String COL_DIRTY = "_dirty";
    public static final String COL_DELETED = "_deleted";

    public static final int FIELD_TYPE_INTEGER = Cursor.FIELD_TYPE_INTEGER;
    public static final int FIELD_TYPE_FLOAT = Cursor.FIELD_TYPE_FLOAT;
    public static final int FIELD_TYPE_STRING = Cursor.FIELD_TYPE_STRING;
    public static final int FIELD_TYPE_BLOB = Cursor.FIELD_TYPE_BLOB;

    protected SQLiteDatabase db;
    protected String tableName;
    private String  prefix;

    private String primaryKey;
    private Map<String, Integer> columnMap;

    /**
     * Constructor
     *
     * @param db             Database object
     * @param tableName      TableName to handle
     * @param columnMap      Map with column:datatype values off the columns to insert, use:
     *                       ModelBase.FIELD_TYPE_INTEGER
     *                       ModelBase.FIELD_TYPE_FLOAT
     *                       ModelBase.FIELD_TYPE_STRING
     *                       ModelBase.FIELD_TYPE_BLOB
     * @param primaryKey     primary key used to identify the correct column
     * @param fieldNamesRoot prefix of the column names, added to keys without prefix
     */
    public ModelBase(SQLiteDatabase db, String tableName, Map<String, Integer> columnMap, String primaryKey, String fieldNamesRoot) {
        this.db = db;
        this.tableName = tableName;
        this.columnMap = columnMap;
        this.primaryKey = primaryKey;
        this.prefix = fieldNamesRoot;
    }

    /**
     * Create a table with columns
     */
    public void onCreate() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE IF NOT EXISTS " + tableName + " ( ");
        // _id is the SQLite row id and is separate from primaryKey, which is the column used for
        // lookups and updates.
        stringBuilder.append(COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        for (Map.Entry<String, Integer> entry : columnMap.entrySet()) {
            stringBuilder.append(entry.getKey()).append(" ").append(getTypeNameByCursorType(entry.getValue()));
            // The primary key column is UNIQUE so that updateNotDirty and updateOrInsertNotDirty
            // match at most one row.
            if (entry.getKey().equals(primaryKey)) {
                stringBuilder.append(" UNIQUE");
            }
            stringBuilder.append(", ");
        }
        stringBuilder
            .append(COL_DIRTY).append(" INTEGER DEFAULT 0, ")
            .append(COL_DELETED).append(" INTEGER DEFAULT 0")
            .append(")");

        // IF NOT EXISTS lets onUpgrade call this on an existing table without error.
        db.execSQL(stringBuilder.toString());
    }

    /**
     * Execute upgrades from database.
     *
     * @param oldVersion oldversion to update
     * @param newVersion version to update
     */
    public void onUpgrade(int oldVersion, int newVersion) {
        // create the table if it does not exist yet.
        onCreate();
        // check if all columns are setup, if not add column.

        List<String> columnNames = queryColumnNames();
        // Upgrades only add missing columns. Columns are never dropped or retyped, and oldVersion
        // and newVersion are not used.
        for (Map.Entry<String, Integer> columnData : columnMap.entrySet()) {
            if (!columnNames.contains(columnData.getKey())) {
                // A column added here gets no UNIQUE, even when it is the primary key.
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnData.getKey() + " " + getTypeNameByCursorType(columnData.getValue()));
            }
        }
    }

    /**
     * Select a row by primary key, only when it is not logical deleted.
     *
     * @param id         primary key value to select
     * @param keepPrefix if true the column names keep their prefix
     * @return row as JSONObject, or null when not found
     */
    public JSONObject byId(@NonNull Object id, boolean keepPrefix) throws JSONException {
        // The id is bound as text. INTEGER column affinity still lets numeric ids match.
        Cursor cursor = db.query(tableName, null, primaryKey + " = ? AND " + COL_DELETED + " = 0", new String[]{"" + id}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return rowToJSON(cursor, keepPrefix);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Select a row by its row id.
     *
     * @param id select the item where _id = id
     * @return row as JSONObject, or null when not found
     */
    public JSONObject byRowId(@NonNull long id, boolean keepPrefix) throws JSONException {
        // Unlike byId, this also returns soft-deleted rows.
        Cursor cursor = db.query(tableName, null, COL_ROW_ID + " = ?", new String[]{"" + id}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return rowToJSON(cursor, keepPrefix);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @param key   field to select value from
     * @param value value to search for
     * @return Data from table
     */
    public @NonNull Cursor byField(@NonNull String key, @NonNull String value) {
        // key is put into the SQL as is, so it must be a column name. Only value is bound.
        return select(key + " = ?", new String[]{"" + value}, null);
    }

    /**
     * @param key   field to select value from
     * @param value value to search for
     * @return Data from table
     */
    public @NonNull Cursor byFieldSearch(@NonNull String key, @NonNull String value) {
        // Any % or _ inside value still acts as a LIKE wildcard.
        return select(key + " LIKE ?", new String[]{"%" + value + "%"}, null);
    }

    /**
     * @param key   field to select value from
     * @param value value to search for
     * @return Data from table
     */
    public @NonNull Cursor byFieldSearch(@NonNull String key, @NonNull String value, @Nullable String orderBy) {
        return select(key + " LIKE ?", new String[]{"%" + value + "%"}, orderBy);
    }

    public @NonNull Cursor byFieldSearch(@NonNull String[] keys, @NonNull String value, @Nullable String orderBy) {
        StringBuilder query = new StringBuilder();
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            query.append(keys[i]).append(" LIKE ? OR ");
            values[i] = ("%" + value + "%");
        }
        // keys must not be empty, since the length would go negative and throw. For two keys the
        // result is "a LIKE ? OR b LIKE ? ".
        query.setLength(query.length()-3); // remove last "OR ";
        // parentheses keep the OR conditions apart from the added deleted check
        return select("(" + query.toString() + ")", values, orderBy);
    }

    /**
     * Set Where clause to select only items that are not logical deleted.
     *
     * @return cursor with rows
     */
    public @NonNull Cursor all() {
        return db.query(tableName, null, COL_DELETED + " = 0", null, null, null, null);
    }

    /**
     * @return all rows in JSONArray
     * @throws JSONException When reading cursor to JSONArray is failing
     */
    public JSONArray allJson() throws JSONException {
        Cursor c = db.query(tableName, null, COL_DELETED + " = 0", null, null, null, null);
        try {
            return toJSON(c);
        } finally {
            c.close();
        }
    }

    /**
     * Select rows matching the where clause that are not logical deleted.
     *
     * @return cursor with rows
     */
    public Cursor select(@Nullable String whereClause, @Nullable String[] selectionArgs, @Nullable String orderBy) {
        // A null or empty clause leaves only the deleted filter. "x = ?" becomes "x = ? AND
        // _deleted = 0".
        String where = whereClause;
        if (where == null) {
            where = "";
        }
        if (where.length() > 0) {
            where += " AND ";
        }
        where += COL_DELETED + " = 0";
        // The caller owns the returned cursor and must close it.
        return db.query(tableName, null, where, selectionArgs, null, null, orderBy);
    }

    /**
     * @param id    ID of row to read
     * @param param single parameter from table to get as blob.
     * @return Database blob data
     */
    public byte[] getBlob(@NonNull Object id, @NonNull String param) throws JSONException {
        // Only the requested column is queried, so it sits at index 0. Returns null when the row
        // is missing or soft-deleted.
        Cursor cursor = db.query(tableName, new String[]{param}, primaryKey + " = ? AND " + COL_DELETED + " = 0", new String[]{"" + id}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getBlob(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public void insert(@NonNull JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            insert(array.getJSONObject(i));
        }
    }

    public boolean deleteById(@NonNull Object id) {
        ContentValues cv = new ContentValues();
        // Soft delete: the row stays and is marked dirty until removeDeleted. Already deleted rows
        // match as well.
        cv.put(COL_DELETED, 1);
        cv.put(COL_DIRTY, 1);
        return (db.update(tableName, cv, primaryKey + " = ?", new String[]{"" + id}) > 0);
    }

    public void insert(@NonNull JSONObject jsonObject) throws JSONException {
        insert(toContentValues(jsonObject));
    }

    public void insert(@NonNull ContentValues cv) {
        // This changes the caller's ContentValues by adding _dirty.
        cv.put(COL_DIRTY, 1);
        insertNotDirty(cv);
    }

    public void insertNotDirty(@NonNull JSONObject jsonObject) throws JSONException {

        insertNotDirty(toContentValues(jsonObject));
    }

    public void insertNotDirty(@NonNull ContentValues cv) {
        db.insert(tableName, null, cv);
    }

    public boolean update(@NonNull JSONObject jsonObject) throws JSONException {
        return update(toContentValues(jsonObject));
    }

    public boolean update(@NonNull ContentValues cv) {
        cv.put(COL_DIRTY, 1);
        return updateNotDirty(cv);
    }

    public boolean updateNotDirty(@NonNull JSONObject jsonObject) throws JSONException {
        L.i("ModelBase.update: " + jsonObject.toString(3));
        return updateNotDirty(toContentValues(jsonObject));
    }

    public boolean updateNotDirty(@NonNull ContentValues cv) {
        // The WHERE uses the primary key value from cv itself. When cv lacks it, the argument is
        // the text "null".
        int rowsUpdated = db.update(tableName, cv, primaryKey + " = ?", new String[]{"" + cv.getAsString(primaryKey)});
        L.i("ModelBase.update: " + primaryKey + " = " + cv.getAsString(primaryKey) + ": " + rowsUpdated);
        return (rowsUpdated > 0);
    }

    public void updateOrInsertNotDirty(@NonNull JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            updateOrInsertNotDirty(jsonArray.getJSONObject(i));
        }
    }

    public void updateOrInsertNotDirty(@NonNull JSONObject jsonObject) throws JSONException {
        // Update comes first, and the row is inserted only when no row matched the primary key.
        if (!updateNotDirty(jsonObject)) {
            insertNotDirty(jsonObject);
        };
    }

    public JSONArray dirtyJson(String[] column) throws JSONException {
        return toJSON(db.query(tableName, column, COL_DIRTY + " = 1 AND " + COL_DELETED + " = 0", null, null, null, null));
    }

    public JSONArray deletedJson(String[] column) throws JSONException {
        return toJSON(db.query(tableName, column, COL_DELETED + " = 1", null, null, null, null));
    }

    public JSONArray dirtyWithDeletedJson(String[] column) throws JSONException {
        // Unlike dirtyJson, this includes soft-deleted rows.
        return toJSON(db.query(tableName, column, COL_DIRTY + " = 1", null, null, null, null));
    }

    public void resetDirty() {
        db.execSQL("UPDATE " + tableName + " SET " + COL_DIRTY + " = 0 WHERE " + COL_DIRTY + " = 1");
    }

    public void resetDirty(@NonNull Object id) {
        ContentValues cv = new ContentValues();
        cv.put(COL_DIRTY, 0);
        db.update(tableName, cv, primaryKey + " = ?", new String[]{"" + id});
    }

    /**
     * Hard-deletes every soft-deleted row, whatever its _dirty value.
     */
    public void removeDeleted() {
        db.execSQL("DELETE FROM " + tableName + " WHERE " + COL_DELETED + " = 1");
    }

    public long count() {
        // Counts all rows, soft-deleted ones included.
        return DatabaseUtils.queryNumEntries(db, tableName);
    }

    public void clearTable() {
        // Removes all rows without marking anything dirty or deleted.
        db.execSQL("DELETE FROM " + tableName);
    }

    /**
     * @return names of columns.
     */
    protected @NonNull
    ArrayList<String> queryColumnNames() {
        ArrayList<String> columnNames = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (c.moveToNext()) {
            columnNames.add(c.getString(1));
        }
        c.close();
        return columnNames;
    }

    /**
     * @return cursor with LEFT JOIN selection
     */
    @NonNull
    public Cursor allJoin(@NonNull String table2, @NonNull String column1, @NonNull String column2, @Nullable String whereClause, @Nullable String[] selectionArgs) {
        StringBuffer query = new StringBuffer();
        query.append("SELECT * FROM ");
        query.append(tableName);
        query.append(" LEFT JOIN ");
        query.append(table2);
        query.append(" ON ");
        query.append(column1);
        query.append(" = ");
        query.append(column2);
        query.append(" ");
        // whereClause is appended as raw SQL, so it must start with WHERE itself. No deleted
        // filter is added.
        if (whereClause != null) {
            query.append(whereClause);
        }
        return db.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * @param c cursor to cast in JSONArray
     * @return Casted cursor into JSONArray
     * @throws JSONException exception when problems with read from cursor
     */
    public JSONArray toJSON(@NonNull Cursor c) throws JSONException {
        JSONArray array = new JSONArray();
        // Rows are read with prefixes removed.
        while (c.moveToNext()) {
            array.put(rowToJSON(c, false));
        }
        // This closes the given cursor, so callers must not use it afterwards.
        c.close();
        return array;
    }

    /**
     * @param cursor     with cursor to convert
     * @param keepPrefix if true keep the full column name, otherwise skip the first part up to "_"
     * @return JSONobject to convert
     * @throws JSONException Exception when problem is occured when reading from DB
     */
    protected JSONObject rowToJSON(Cursor cursor, boolean keepPrefix) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for (int position = 0; position < cursor.getColumnCount(); position++) {
            String columnName = cursor.getColumnName(position);
            // Columns starting with "_" are skipped. The exceptions are _deleted, and _id when it
            // is the primary key, so _dirty is never exported.
            if (!columnName.equals(COL_DELETED) && !(columnName.equals(COL_ROW_ID) && primaryKey.equals(COL_ROW_ID)) && columnName.startsWith("_")) {
                continue;
            }
            String      columnNameTrimmed;
            if (keepPrefix) {
                columnNameTrimmed = columnName;
            } else {
                // Everything up to the first "_" is cut: "nhi_infoId" becomes "infoId" and
                // "_deleted" becomes "deleted". A name without "_" stays whole.
                columnNameTrimmed = columnName.substring(columnName.indexOf("_") + 1);
            }
            int type;
            if (columnName.equals(COL_ROW_ID) || columnName.equals(COL_DIRTY) || columnName.equals(COL_DELETED)) {
                type = FIELD_TYPE_INTEGER;
            } else {
                // Any other column must be in columnMap, because the looked-up Integer is unboxed
                // to int.
                type = columnMap.get(columnName);
            }
            switch (type) {
                case FIELD_TYPE_INTEGER:
                    jsonObject.put(columnNameTrimmed, cursor.getLong(position));
                    break;
                case FIELD_TYPE_FLOAT:
                    jsonObject.put(columnNameTrimmed, cursor.getDouble(position));
                    break;
                case FIELD_TYPE_STRING:
                    jsonObject.put(columnNameTrimmed, cursor.getString(position));
                    break;
                case FIELD_TYPE_BLOB:
                    byte[] blob = cursor.getBlob(position);
                    // Blobs are exported as Base64 text, which toContentValues decodes again.
                    jsonObject.put(columnNameTrimmed, (blob == null) ? null : Base64.encodeToString(blob, Base64.DEFAULT));
                    break;
            }
        }
        return jsonObject;
    }

    /**
     * When creating json from server, the values are without a table prefix.
     *
     * @param jsonObject with values to insert
     * @return values to insert into DB
     * @throws JSONException error when reading the json given
     */
    @NonNull
    protected ContentValues toContentValues(@NonNull JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> temp = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // "dirty" and "deleted" come back from rowToJSON unprefixed and map to _dirty and
            // _deleted. Every other key gets the table prefix.
            boolean forceUnderscore = (key.equals("dirty") || key.equals("deleted"));
            String prefix = (!forceUnderscore) ? this.prefix : "_";

            // Blob values arrive as Base64 text.
            Integer type = columnMap.get(prefix + key);
            // A blob column value must be a Base64 string, since it is cast to String.
            if (type != null && type.equals(FIELD_TYPE_BLOB)) {
                value = Base64.decode(((String) value).getBytes(), Base64.DEFAULT);
            }

            // JSONObject.NULL becomes a real null, so the column is written as NULL.
            if (value == JSONObject.NULL) {
                temp.put(prefix + key, null);
            } else {
                temp.put(prefix + key, value);
            }
        }
        // ContentValues has no put taking Object, so each value goes in by its type. JSON keys are
        // not checked against columnMap, so each one becomes a column name.
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> entry : temp.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                cv.putNull(entry.getKey());
            } else if (value instanceof Integer || value instanceof Long) {
                cv.put(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                cv.put(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                cv.put(entry.getKey(), (Boolean) value);
            } else if (value instanceof byte[]) {
                cv.put(entry.getKey(), (byte[]) value);
            } else {
                cv.put(entry.getKey(), value.toString());
            }
        }
        return cv;
    }

    /**
     * Unknown types yield null, which ends up in the SQL as the text "null".
     */
    private String getTypeNameByCursorType(int type) {
        switch (type) {
            case FIELD_TYPE_BLOB:
                return "BLOB";
            case FIELD_TYPE_FLOAT:
                return "REAL";
            case FIELD_TYPE_STRING:
                return "TEXT";
            case FIELD_TYPE_INTEGER:
                return "INTEGER";
            default:
                return null;
        }
    }
}
