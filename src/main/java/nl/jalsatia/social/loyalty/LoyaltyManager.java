/*
 * Holds the process-wide loyalty state that beacon entries feed, starting from a per-beacon record
 * of when points were last earned, used to enforce each beacon's cooldown. When an entry
 * qualifies, it writes the time to the history table, stores the earned points as a row in the
 * loyalty table, optionally shows a notification and tries to post every stored row to the server.
 * Registered listeners are then called on the main thread. A row leaves the local table only when
 * the server answers ok or reports a duplicate, so getLocalTotal sums points not yet confirmed.
 * Each database use opens DatabaseManager and closes it in a finally block.
 */
package nl.jalsatia.social.loyalty;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.beacon.BeaconManager;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.firebase.SocialFirebaseHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyManager {
    /**
     * Shared instance; destroy clears it, so the next getInstance builds a new one that reloads
     * the history from the database.
     */
    private static LoyaltyManager instance;
    /**
     * Context from the latest getInstance call; database, preference and notification work all use
     * it.
     */
    private Context context;
    /**
     * Maps a beacon id, as text, to the time points were last given for it; filled from the
     * history table in the constructor and kept in step with it on each award.
     */
    private Hashtable<String, Calendar> history=new Hashtable<String, Calendar>();
    /**
     * Listeners called on the main thread after each award; one that throws is removed.
     */
    private ArrayList<LoyaltyListener> loyaltyListeners=new ArrayList<LoyaltyListener>();

    public interface LoyaltyListener{
        void onLoyalty(Beacon beacon);
    }

    /**
     * Constructor, loads the loyalty history per target
     */
    private LoyaltyManager(Context context) {
        // History is read once up front, so cooldown checks need no database access; if two rows
        // share a target id, the later one read wins in the map.
        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        Cursor cursor = null;
        try {
            cursor = databaseManager.getLoyaltyHistory().all();
            while (cursor.moveToNext()) {
                String targetId = cursor.getString(cursor.getColumnIndex("lhi_targetId"));
                long datetime = cursor.getLong(cursor.getColumnIndex("lhi_datetime"));
                Calendar loyaltyCal = Calendar.getInstance();
                loyaltyCal.setTimeInMillis(datetime);
                history.put(targetId, loyaltyCal);
            }
        } finally {
            // Cursor and database are closed even when reading throws; the exception still leaves
            // the constructor, so no instance is stored.
            if (cursor != null) {
                cursor.close();
            }
            databaseManager.close();
        }
    }

    /**
     * Synchronized so two threads cannot create two instances; the context is replaced on every
     * call, so later work uses the newest caller's context, while the constructor only used the
     * first.
     */
    public synchronized static LoyaltyManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoyaltyManager(context);
        }
        instance.context=context;
        return instance;
    }

    public void destroy(){
        // Only clears the static reference; listeners and history stay with this object for anyone
        // still holding it.
        instance=null;
    }

    //User methods
    public void addLoyaltyListener(LoyaltyListener listener){
        loyaltyListeners.add(listener);
    }

    public void removeLoyaltyListener(LoyaltyListener listener){
        loyaltyListeners.remove(listener);
    }


    /**
     * Looks the id up in BeaconManager's cache and handles the first match; an id not in the cache
     * does nothing.
     */
    public void handleBeaconRegionEnter(int beaconId){
        for(Beacon beacon: BeaconManager.getInstance(context).getBeaconsCacheAsList()){
            if(beacon.getId()!=null && beacon.getId().equals(beaconId)){
                handleBeaconRegionEnter(beacon);
                break;
            }
        }
    }

    public void handleBeaconRegionEnter(Beacon beacon){
        // A null amount or cooldown counts as 0; an amount of 0 means the beacon gives no points,
        // and nothing is recorded.
        int amount= (beacon.getLoyaltyAmount()!=null)?beacon.getLoyaltyAmount():0;
        int cooldown= (beacon.getLoyaltyCooldown()!=null)?beacon.getLoyaltyCooldown():0;
        String targetId=""+beacon.getId();
        if(amount!=0){
            Calendar loyaltyCal=history.get(targetId);
            Calendar now=Calendar.getInstance();
            // The cooldown is in minutes, and points are given only when the last award lies
            // before now minus the cooldown. Example: with a cooldown of 60 and the last award 45
            // minutes ago, the award is after the cutoff and nothing happens; at 61 minutes ago it
            // passes.
            now.add(Calendar.MINUTE,(cooldown*-1));
            if(loyaltyCal==null || loyaltyCal.before(now)){
                //No recent loyalty, set loyalty now
                loyaltyCal= Calendar.getInstance();
                // The map is updated before the database write, so the cooldown holds in this
                // process even if the write below throws.
                history.put(targetId,loyaltyCal);
                DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
                try {
                    ContentValues values = new ContentValues();
                    values.put("lhi_targetId",targetId);
                    values.put("lhi_datetime",loyaltyCal.getTimeInMillis());
                    //Update old or insert new
                    if(!databaseManager.getLoyaltyHistory().update(values)) {
                        databaseManager.getLoyaltyHistory().insert(values);
                    }
                } finally {
                    databaseManager.close();
                }

                onLoyaltyAvailable(beacon);
            }
        }
    }

    public void handleBeaconRegionExit(Beacon beacon){

    }

    private void onLoyaltyAvailable(final Beacon beacon){
        try {
            // The caller only reaches here with a non-null, non-zero amount; a null loyaltyNotify
            // counts as false.
            int amount=beacon.getLoyaltyAmount();
            boolean notify=Boolean.TRUE.equals(beacon.getLoyaltyNotify());
            String title = beacon.getLoyaltyTitle();
            String description = beacon.getLoyaltyDescription();
            //Save beacon data
            DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
            try {
                ContentValues content = new ContentValues();
                content.put("loy_targetId", beacon.getId());
                content.put("loy_amount", amount);
                content.put("loy_datetime", Calendar.getInstance().getTimeInMillis());
                // Each award becomes its own row, which stays until the server accepts it or
                // reports it as a duplicate.
                databaseManager.getLoyalty().insert(content);
                // The notification comes only after the insert succeeded; an insert failure is
                // logged, and sending still runs below.
                if (notify) {
                    showNotification(context, beacon.getId(), amount, title, description);
                }
            } catch (Exception e) {
                L.e("LoyaltyManager.onLoyaltyAvailable error", e, "Loyalty");
            } finally {
                databaseManager.close();
            }

            //With the stored values, send loyalty
            sendLoyaltyToServer();
        } catch(Exception e){
            L.e("onLoyaltyAvailable exception", e);
        }

        //Call the listeners
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a failing listener be removed from the real list, and
                // lets listeners add or remove themselves, without disturbing the loop.
                for(LoyaltyListener loyaltyListener: (List<LoyaltyListener>)loyaltyListeners.clone()) {
                    try {
                        loyaltyListener.onLoyalty(beacon);
                    } catch(Exception e2){
                        L.e("onLoyaltyAvailable exception, removing listener", e2);
                        loyaltyListeners.remove(loyaltyListener);
                    }
                }
            }
        });
    }

    /**
     * Sum of the amounts in the local loyalty table, that is, points the server has not confirmed
     * yet; returns 0 when the query throws.
     */
    public long getLocalTotal(){
        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        try {
            return databaseManager.getLoyalty().sumAmount();
        } catch (Exception e) {
            L.e("LoyaltyManager.onLoyaltyAvailable error", e, "Loyalty");
        } finally {
            databaseManager.close();
        }
        return 0;
    }

    /**
     * Posts one request per stored row, each with its own response handler. Rows are only deleted
     * when an answer comes, so calling this again before answers arrive posts the same rows again;
     * a duplicate reply then clears them.
     */
    public void sendLoyaltyToServer(){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        DatabaseManager databaseManager = DatabaseManager.getInstanceAndOpen(context);
        try {
            JSONArray loyaltyArray=databaseManager.getLoyalty().allJson();
            L.v("LoyaltyManager.sendLoyaltyToServer count "+loyaltyArray.length());
            for(int i=0;i<loyaltyArray.length();i++) {
                final JSONObject loyaltyFromDb = loyaltyArray.getJSONObject(i);
                JSONObject post = new JSONObject();
                post.put("action", "loyalty");
                post.put("gcmId", sharedPreferences.getString("gcmRegistrationId", null));
                post.put("deviceId", sharedPreferences.getString("deviceId", null));
                // The company id from preferences is sent as ownerAddressId, with 0 when it was
                // never stored.
                post.put("ownerAddressId", sharedPreferences.getInt("companyId", 0));
                post.put("targetId", loyaltyFromDb.getInt("targetId"));
                post.put("amount", loyaltyFromDb.getInt("amount"));
                post.put("datetime", loyaltyFromDb.getLong("datetime"));
                L.v("LoyaltyManager.sendLoyaltyToServer(): "+post.toString(3));

                PostAsyncWithResponseTask post2server = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {
                    @Override
                    public void update(Object data) {
                        // A null response, a missing or unknown status, or any other error leaves
                        // the row in place for a later send.
                        JSONObject jsonResult = (JSONObject) data;
                        DatabaseManager responseDb = DatabaseManager.getInstanceAndOpen(context);
                        final class Status {
                            static final String OK = "ok";
                            static final String ERROR = "error";
                        }
                        try {
                            if (jsonResult != null) {
                                try {
                                    if (jsonResult.has("status")) {
                                        if (Status.OK.equals(jsonResult.getString("status"))) {
                                            //Delete from db
                                            responseDb.getLoyalty().deleteById(loyaltyFromDb.getInt("id"));
                                            // Deletes this row by its id; removeDeleted is then
                                            // called on the loyalty table.
                                            responseDb.getLoyalty().removeDeleted();
                                        } else if (Status.ERROR.equals(jsonResult.getString("status"))
                                                && jsonResult.has("error")
                                                && "DUPLICATE_DATA".equals(jsonResult.getString("error"))) {
                                            //Delete from db
                                            responseDb.getLoyalty().deleteById(loyaltyFromDb.getInt("id"));
                                            // A duplicate error means the server already holds
                                            // this award, so the local row is dropped just as on
                                            // ok.
                                            responseDb.getLoyalty().removeDeleted();
                                        }
                                    }
                                } catch (JSONException e) {
                                    L.e("onLoyaltyAvailable PostAsyncWithResponseTask exception", e, "Loyalty");
                                }
                            }
                        } finally {
                            // This handle is opened separately because the outer one is closed by
                            // the time the answer arrives; it is closed on every path.
                            responseDb.close();
                        }
                    }
                }, context, true, true);
                // Posted asynchronously; the loop does not wait for the answer.
                post2server.execute(post);
            }
        } catch (Exception e) {
            // A failure partway through the loop skips the remaining rows; rows already posted
            // still get their answers.
            L.e("LoyaltyManager.onLoyaltyAvailable error", e, "Loyalty");
        } finally {
            databaseManager.close();
        }
    }

    /**
     * Launch a notification
     */
    private void showNotification(Context context, int beaconId, int amount, String title, String description) {
        String appTitle = context.getString(context.getApplicationInfo().labelRes);
        // The beacon's title falls back to the app label. A description has %aantal% replaced by
        // the amount, so with an amount of 5 that token becomes 5; without a description a fixed
        // text with the amount is used.
        String notificationTitle = (title == null ? appTitle : title);
        String notificationText = "U heeft " + amount + " punten gespaard";
        if(description!=null){
            notificationText=description.replaceAll("%aantal%",""+amount);
        }
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);
        // Creates the default channel before building, because the builder posts to the channel id
        // default.
        SocialFirebaseHelper.createDefaultNotificationChannel(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.loyalty)
                .setLargeIcon(picture)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setSound(alarmSound);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Class<?> intentClass=null;
        try {
            // The activity to open is named in preferences under mainclass; a name that cannot be
            // found is logged and intentClass stays null.
            intentClass=Class.forName(sharedPreferences.getString("mainclass", null));
        } catch (ClassNotFoundException e) {
            L.e("onLoyaltyNotify getMainClass + ["+sharedPreferences.getString("mainclass", null)+"]", e);
        }
        Intent intent = new Intent(context, intentClass);
        // One random number serves as both the intent action and the notification id. Each
        // notification therefore gets its own PendingIntent, despite the shared request code 0,
        // and usually does not replace an earlier one.
        int number=(int)(Math.random()*Integer.MAX_VALUE);
        intent.setAction("ShowLoyalty"+number);
        intent.putExtra("loyaltyNotification",true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(number,
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0)).build());
    }
}
