/*
 * Keeps one shared record of when each beacon was last reported and posts a proximity event to the
 * loyalty endpoint when a beacon region is entered. Entries are throttled per beacon id, so a
 * beacon is reported at most once per five minutes. The payload combines device, company and
 * branch values from default shared preferences with the beacon id and the current time.
 */
package nl.jalsatia.social.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Hashtable;

import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityManager {

    private static ProximityManager instance;

    private Context context;

    /**
     * Maps beacon id to the time of its last report; entries are only added or overwritten and
     * live until the instance is dropped by destroy.
     */
    private Hashtable<Integer, Calendar> proximityHistory = new Hashtable<>();

    private ProximityManager() {
    }

    /**
     * Return the singleton instance
     */
    public static synchronized ProximityManager getInstance(Context context) {
        if (instance == null)
            instance = new ProximityManager();
        // Replaced on every call, and reduced to the application context, so the singleton does
        // not hold on to the caller's own context.
        instance.context = context!=null?context.getApplicationContext():null;
        return instance;
    }

    /**
     * Destroy singleton instance
     */
    public void destroy() {
        // The next getInstance builds a fresh instance, so the throttling history starts empty
        // again.
        instance = null;
    }

    /**
     * This is called when we detect we have entered a region with a beacon
     *
     * The proximity is sent to the server at most once every 5 minutes per beacon.
     */

    public void handleBeaconRegionEnter(final Beacon beacon) {
        Calendar lastEntered = proximityHistory.get(beacon.getId());
        Calendar newEntered = Calendar.getInstance();
        // Cutoff is now minus five minutes: with a last report at 10:00, an entry at 10:04 (cutoff
        // 9:59) is skipped, while one at 10:06 (cutoff 10:01) is sent.
        newEntered.add(Calendar.MINUTE, -5);
        if (lastEntered == null || lastEntered.before(newEntered)) {
            newEntered = Calendar.getInstance();
            // Only a sent report stores a time; skipped entries leave the old time, so the window
            // runs from the last actual send.
            proximityHistory.put(beacon.getId(), newEntered);
            sendProximityToServer(beacon);
        }
    }

    public void handleBeaconRegionExit(final Beacon beacon) {
    }

    /**
     * Send the enter beacon to the social network server.
     *
     * @param beacon The beacon that has been entered.
     */
    private void sendProximityToServer(Beacon beacon) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject data = new JSONObject();
            data.put("action", "proximity");
            // Missing preferences go out as a null deviceId and 0 for company and branch.
            data.put("deviceId", prefs.getString("deviceId", null));
            data.put("companyId", prefs.getInt("companyId", 0));
            data.put("branchId", prefs.getInt("branchId", 0));
            data.put("targetId", beacon.getId());
            data.put("datetime", Calendar.getInstance().getTimeInMillis());
            // The response handler ignores its result, so this is fire-and-forget; failures
            // building the JSON are only logged.
            PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {
                @Override
                public void update(Object obj) {

                }
            }, context, true, true);
            task.execute(data);
        } catch (JSONException e) {
            L.e("BeaconManager.onProximityAvailable", e);
        }
    }

}
