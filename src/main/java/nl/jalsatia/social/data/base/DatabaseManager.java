/*
 * Keeps one shared SQLite helper for local.db and counts how many callers hold it open.
 * getInstanceAndOpen raises the count and opens the writable database for the first holder; close
 * lowers the count and closes the database when it reaches zero. Each model getter wraps whatever
 * db handle is current at the time of the call, so models should be fetched between a caller's
 * open and close. onCreate and onUpgrade pass the database to the four table models in turn.
 */
package nl.jalsatia.social.data.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new versions on the next
     * open.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "local.db";
    private static DatabaseManager databaseManager;
    /**
     * Static counter shared by all callers; every getInstanceAndOpen must be matched by exactly
     * one close, or the database stays open.
     */
    private static AtomicInteger openCounter = new AtomicInteger();

    private SQLiteDatabase db = null;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseManager getInstanceAndOpen(Context context) {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager(context);
        }
        return databaseManager.open();
    }

    private synchronized DatabaseManager open() {
        // getWritableDatabase can run onCreate or onUpgrade before it returns.
        if (openCounter.incrementAndGet() == 1) {
            // Opening new database
            db = this.getWritableDatabase();
        }
        return this;
    }

    @Override
    public synchronized void close() {

        if (openCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();
            db = null;
        }
    }

    private List<ModelBase> getModels() {
        List<ModelBase> models = new ArrayList<>();
        models.add(getLoyalty());
        models.add(getLoyaltyHistory());
        models.add(getNotificationHistory());
        models.add(getOrderItem());
        return models;
    }

    public LoyaltyModel getLoyalty() {
        return new LoyaltyModel(db);
    }

    public LoyaltyHistoryModel getLoyaltyHistory() {
        return new LoyaltyHistoryModel(db);
    }

    public NotificationHistoryModel getNotificationHistory() {
        return new NotificationHistoryModel(db);
    }

    public OrderItemModel getOrderItem() {
        return new OrderItemModel(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // db is set here because this runs inside getWritableDatabase, before open assigns db, and
        // the models built by getModels need the handle.
        this.db = db;

        for (ModelBase model : getModels()) {
            model.onCreate();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;

        for (ModelBase model : getModels()) {
            model.onUpgrade(oldVersion, newVersion);
        }
    }

}
