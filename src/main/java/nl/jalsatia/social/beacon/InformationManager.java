/*
 * Turns beacon region events into two outputs: a short-lived list of visible information items
 * pushed to listeners on the main thread, and system notifications for notify items, limited by a
 * cooldown per item. Entering a region refreshes each show item's timestamp and adds it to the
 * visible list. reportVisibleInfo then prunes items not refreshed within VISIBLE_DURATION, sorts
 * the rest and hands the list on. Notify items fetch their details from the server before posting,
 * and each notification time is kept in memory and in the database so the cooldown survives
 * restarts.
 */
package nl.jalsatia.social.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.firebase.SocialFirebaseHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.InformationPrefetcher;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationManager {
    // Settings ----------
    private static final long VISIBLE_DURATION = 6 * 1000;

    // Imp ---------------
    private static InformationManager instance = null;
    private Context context;
    /**
     * Maps an info id to the time of its last notification; stays null until the first getInstance
     * loads it from the database.
     */
    private Hashtable<Integer, Calendar> notificationHistory = null;
    private ArrayList<BeaconInfoListener> infoListeners = new ArrayList<BeaconInfoListener>();
    /**
     * Show items currently visible; an id is added at most once, because handleBeaconRegionEnter
     * checks for an existing id first.
     */
    private ArrayList<Beacon.BeaconInfo> visibleBeaconInfoList = new ArrayList<Beacon.BeaconInfo>();
    /**
     * Maps an info id to the time of its latest region entry, which reportVisibleInfo uses to
     * expire items; entries are only ever put here.
     */
    private Hashtable<Integer, Calendar> visibleBeaconInfoHistory = new Hashtable<>();
    /**
     * The list last sent to listeners and replayed to each new one; it refers to
     * visibleBeaconInfoList itself, not a copy.
     */
    private List<Beacon.BeaconInfo> lastVisibleInfoList;

    private InformationManager() {
    }

    public static synchronized InformationManager getInstance(Context context) {
        if (instance == null) {
            instance = new InformationManager();
        }

        // Each call replaces the stored context with the caller's application context, or with
        // null when given null.
        instance.context = context != null ? context.getApplicationContext() : null;

        // The history is loaded only once per instance; the cursor and database are closed even if
        // reading fails.
        if (instance.notificationHistory == null) {
            instance.notificationHistory = new Hashtable<>();
            DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
            Cursor cursor = null;
            try {
                cursor = databaseManager.getNotificationHistory().all();
                while (cursor.moveToNext()) {
                    int infoId = cursor.getInt(cursor.getColumnIndex("nhi_infoId"));
                    long timeMillis = cursor.getLong(cursor.getColumnIndex("nhi_datetime"));
                    Calendar lastNotify = Calendar.getInstance();
                    lastNotify.setTimeInMillis(timeMillis);
                    instance.notificationHistory.put(infoId, lastNotify);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                databaseManager.close();
            }
        }

        return instance;
    }

    public void destroy() {
        instance = null;
    }

    public void handleBeaconRegionEnter(Beacon beacon) {
        int i = 0;
        for (i = 0; i < beacon.getInformation().length; i++) {
            final Beacon.BeaconInfo info = beacon.getInformation()[i];
            int id = info.getId();
            final String action = info.getAction();
            if ("show".equals(action)) {
                boolean added = false;
                for (Beacon.BeaconInfo existingInfo : visibleBeaconInfoList) {
                    if (existingInfo.getId().equals(id)) {
                        added = true;
                        break;
                    }
                }

                // The timestamp is refreshed even for items already listed, which keeps them from
                // expiring in reportVisibleInfo.
                visibleBeaconInfoHistory.put(info.getId(), Calendar.getInstance());

                // Listeners are notified from here only when a new item appears; a refresh of a
                // known item waits for the next report.
                if (!added) {
                    visibleBeaconInfoList.add(info);
                    reportVisibleInfo();
                }
            } else if ("notify".equals(action)) {
                // notificationCooldown is applied in minutes: the default is 31 * 24 * 60 = 44,640.
                int notificationCooldown = 31 * 24 * 60; // default 31 days
                // A cooldown set on the beacon overrides the default for every notify item of that
                // beacon.
                if (beacon.getNotificationCooldown() != null) {
                    notificationCooldown = beacon.getNotificationCooldown().intValue();
                }
                Calendar lastNotify = notificationHistory.get(id);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, -notificationCooldown);
                // Notifies when the info was never notified or the last notification is older than
                // notificationCooldown minutes. Example with a cooldown of 60 and the last notification
                // at 10:00: an entry at 10:59 is skipped, one at 11:01 notifies.
                if (lastNotify == null || lastNotify.before(cal)) {
                    onInfoNotify(id);
                    Calendar now = Calendar.getInstance();
                    // Memory is updated before the database, so later entries in this run are
                    // throttled even if the write throws.
                    notificationHistory.put(id, now);
                    DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
                    try {
                        ContentValues values = new ContentValues();
                        values.put("nhi_infoId", id);
                        values.put("nhi_datetime", now.getTimeInMillis());
                        boolean updated = databaseManager.getNotificationHistory().update(values);
                        // When the update reports no changed row, a new row is inserted instead.
                        if (!updated) {
                            databaseManager.getNotificationHistory().insert(values);
                        }
                    } finally {
                        databaseManager.close();
                    }
                }
            }
        }
    }

    public void handleBeaconRegionExit(Beacon beacon) {
        // Exit does not remove the beacon's items directly; they drop out once their last entry is
        // older than VISIBLE_DURATION.
        reportVisibleInfo();
    }

    public void addInfoListener(BeaconInfoListener listener) {
        infoListeners.add(listener);
        // A listener added after a report gets the last list at once, on the calling thread.
        if (lastVisibleInfoList != null) {
            listener.onBeaconInfo(lastVisibleInfoList);
        }
    }

    public void removeInfoListener(BeaconInfoListener listener) {
        infoListeners.remove(listener);
    }

    private void onInfoAvailable(final List<Beacon.BeaconInfo> visibleInfoList) {
        lastVisibleInfoList = visibleInfoList;
        // Listeners are called on the main thread and see the shared list as it is when the
        // runnable runs, not when it was posted.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a clone lets a listener that throws be removed without disturbing
                // the loop; it stays removed until added again.
                for (BeaconInfoListener listener : (List<BeaconInfoListener>) infoListeners.clone()) {
                    try {
                        listener.onBeaconInfo(visibleInfoList);
                    } catch (Exception ex) {
                        L.e("onBeaconInfo exception, removing listener", ex, "Beacon");
                        infoListeners.remove(listener);
                    }
                }
            }
        });
    }

    public void onInfoNotify(final int infoId) {
        // Fetches the info's detail record asynchronously and posts the notification from the
        // response; a null response posts nothing.
        RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null) {
                    try {
                        JSONObject infoData = (JSONObject) data;
                        // A missing description or text field becomes an empty string instead of
                        // failing.
                        String header = infoData.has("description") ? infoData.getString("description") : "";
                        String text = infoData.has("text") ? infoData.getString("text") : "";
                        SocialFirebaseHelper.createDefaultNotificationChannel(context);
                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(context, "default")
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(header)
                                        .setContentText(text)
                                        .setSound(defaultSoundUri);

                        Class<?> activityClass = null;
                        try {
                            // The target activity's class name is read from the mainclass
                            // preference; if that class cannot be found, activityClass stays null.
                            activityClass = Class.forName(
                                    PreferenceManager.getDefaultSharedPreferences(
                                            context.getApplicationContext()
                                    ).getString("mainclass", null));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Creates an explicit intent for an Activity in your app
                        Intent resultIntent = new Intent(context, activityClass);

                        // Unique action per info so each notification keeps its own intent
                        resultIntent.setAction("ShowInformation" + infoId);
                        resultIntent.putExtra("id", infoId);

                        NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = mBuilder
                                .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, 0))
                                .build();

                        // With infoId as the notification id, a later notification for the same
                        // info replaces the earlier one.
                        mNotificationManager.notify(infoId, notification);
                    } catch (Exception ex) {
                        L.e("BeaconService prefetchBeaconInfo image error", ex, "Beacon");
                    }
                }
            }
        }, context);

        requestJsonAsyncTask.setRequest("servlet/info?type=detail&id=" + infoId);
        requestJsonAsyncTask.execute();
    }

    public void prefetchBeaconInfo(JSONArray beacons) {
        // A null array does nothing. One try surrounds both loops, so the first malformed beacon
        // or info entry stops prefetching for all entries after it.
        if (beacons != null) {
            try {
                for (int i = 0; i < beacons.length(); i++) {
                    final JSONObject beacon = beacons.getJSONObject(i);
                    JSONArray information = beacon.getJSONArray("information");
                    // Get all information
                    for (int j = 0; j < information.length(); j++) {
                        JSONObject jsonInfo = information.getJSONObject(j);

                        final Integer id = jsonInfo.getInt("id");
                        InformationPrefetcher.prefetchInfo(context, id);
                    }
                }
            } catch (Exception ex) {
                L.e("BeaconService prefetchBeaconInfo error", ex, "Beacon");
            }
        }
    }

    public void reportVisibleInfo() {
        final Calendar now = Calendar.getInstance();
        final long nowTimeMillis = now.getTimeInMillis();
        // Iterates over a clone because expired items are removed from the list itself. Example:
        // an item last entered at t = 0 ms is kept at t = 5,000 and removed at t = 7,000, since 0
        // + 6,000 < 7,000.
        for (Beacon.BeaconInfo beaconInfo : (ArrayList<Beacon.BeaconInfo>) visibleBeaconInfoList.clone()) {
            Calendar showHistory = visibleBeaconInfoHistory.get(beaconInfo.getId());
            if (showHistory == null || showHistory.getTimeInMillis() + VISIBLE_DURATION < nowTimeMillis) {
                visibleBeaconInfoList.remove(beaconInfo);
            }
        }

        // The shared list is sorted in place, so listeners and lastVisibleInfoList see the sorted
        // order; this runs on every report, even an empty one.
        Collections.sort(visibleBeaconInfoList, new Beacon.BeaconInfoIdComparator());

        onInfoAvailable(visibleBeaconInfoList);
    }

    public interface BeaconInfoListener {
        /**
         * Receives the current visible items, possibly none; called on the main thread for reports
         * and on the adding thread for the replay in addInfoListener.
         */
        void onBeaconInfo(List<Beacon.BeaconInfo> visibleInfoList);
    }
}
