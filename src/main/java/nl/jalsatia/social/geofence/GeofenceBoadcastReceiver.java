/*
 * Turns a geofence broadcast from Google Play services location into calls on GeofenceManager. The
 * intent is parsed into a GeofencingEvent, and an event that carries an error is logged and
 * dropped. Dwell and enter transitions go to the enter handler, and exit transitions go to the
 * exit handler, each with the list of fences that fired. Any exception along this path is caught
 * and logged, so the receiver always returns normally.
 */
package nl.jalsatia.social.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import nl.jalsatia.social.helper.L;

/**
 * Receives the GEOFENCE_TRANSITION intent
 */
public class GeofenceBoadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "Social";

    @Override
    public void onReceive(Context context, Intent intent) {
        L.d("GeofenceIntentService.onHandleIntent");
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // An errored event is only logged, with no retry, and its transition and fence list
            // are not read.
            if (geofencingEvent.hasError()) {
                L.e("GeofenceEvent hasError");
                return;
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
                String geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeredGeofences);
                // DWELL has no body of its own and falls through to ENTER, so a fence where the
                // device stayed for the loitering delay is handled exactly like a fresh entry.
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        // Triggered when entering, and after staying in the region for (loiteringDelay)
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        GeofenceManager.handleTriggeredEnter(context, triggeredGeofences);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        GeofenceManager.handleTriggeredExit(context, triggeredGeofences);
                        break;
                    default:
                        L.e("Unknown geofenceTransition " + geofenceTransition);
                }
            }
        } catch (Exception ex) {
            // This also catches NumberFormatException from the handlers' id parsing, which stops
            // handling of any fences still left in that list.
            L.e("GeofenceIntentService.onHandleIntent", ex);
        }
    }

    /**
     * Maps the transition code to its constant name, or to "UNKNOWN-" plus the number for other
     * codes. It then appends the request ids with no separator, so fences "Beacon-3" and
     * "Beacon-12" give "Geofence transition:
     * [transition=GEOFENCE_TRANSITION_ENTER,triggers=Beacon-3Beacon-12]".
     */
    public String getGeofenceTransitionDetails(int geofenceTransition, List<Geofence> fencesTriggered) {
        // Get the transition type.
        String geofenceTransitionString;
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                geofenceTransitionString = "GEOFENCE_TRANSITION_ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                geofenceTransitionString = "GEOFENCE_TRANSITION_EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                geofenceTransitionString = "GEOFENCE_TRANSITION_DWELL";
                break;
            default:
                geofenceTransitionString = "UNKNOWN-" + geofenceTransition;
        }

        // Get the beacons that were triggered
        String triggeringGeofencesIdsList = "";
        // An empty list leaves the string empty, which gives "triggers=]".
        for (Geofence geofence : fencesTriggered) {
            triggeringGeofencesIdsList += geofence.getRequestId();
        }
        return "Geofence transition: [" + "transition=" +
                geofenceTransitionString + "," +
                "triggers=" + triggeringGeofencesIdsList + "]";
    }

}
