/*
 * Registers circular geofences with Google Play services for beacons that have a latitude,
 * longitude and radius, and maps fired geofences back to beacon ids. The cache-based and
 * JSON-based overloads of monitorBeacons both hand a beacon list to the synchronized list version.
 * That version builds one geofence per located beacon with request id "Beacon-<id>" and registers
 * them through a broadcast PendingIntent aimed at GeofenceBoadcastReceiver, but only if fine
 * location permission is granted. When fences fire, the receiver calls handleTriggeredEnter or
 * handleTriggeredExit. These strip the prefix from each request id, parse the beacon id and pass
 * it to BeaconManager as a geofence event. The static pendingIntent is replaced on each
 * registration that has at least one fence.
 */
package nl.jalsatia.social.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.beacon.BeaconManager;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.helper.L;

public class GeofenceManager {
    /**
     * The builder in monitorBeacons and both trigger handlers rely on this prefix. A fence whose
     * request id lacks it is skipped when it fires.
     */
    private static final String REQUEST_ID_PREFIX = "Beacon-";
    // A pending intent that will be fired when a geofence is triggered
    private static PendingIntent pendingIntent;

    /**
     * Loads beacons from the BeaconManager and sets geofences for them
     */
    public static void monitorBeacons(Context context){
        monitorBeacons(BeaconManager.getInstance(context).getBeaconsCacheAsList(), context);
    }

    public static void monitorBeacons(String beaconResponseAsJson, Context context){
        monitorBeacons(Beacon.createListFromJson(beaconResponseAsJson), context);
    }

    /**
     * Synchronized on the class, so two registrations cannot run at the same time. A null or empty
     * list, or a list where no beacon has all three of lat, lon and rad, sends nothing to the
     * geofencing client.
     */
    public static synchronized void monitorBeacons(List<Beacon> beacons, Context context) {
        L.v("GeofenceManager.monitorBeacons");

        // Create ids for beacons with a location
        ArrayList<String> activeBeaconIds = new ArrayList<>();
        ArrayList<Geofence> geofencesToMonitor = new ArrayList<Geofence>();

        if(beacons != null && beacons.size() > 0) {
            for (Beacon beacon : beacons) {
                // check for lat, lon and radius
                if(beacon.getLat() != null && beacon.getLon() != null && beacon.getRad() != null){
                    L.v("Geofence monitoring:: Beacon.id="+beacon.getId()+" " + beacon.getLat() + "," + beacon.getLon());
                    // The radius is unboxed here and used in metres by setCircularRegion.
                    int radius = beacon.getRad();
                    // A radius of 0 means a default of 100 metres, so a beacon with rad 0 gets a
                    // 100 m circle.
                    if (radius == 0) {
                        radius = 100;
                    }
                    // For example, beacon id 7 gives the request id "Beacon-7". The handlers parse
                    // that back to 7.
                    String requestId = REQUEST_ID_PREFIX + beacon.getId();
                    activeBeaconIds.add(requestId);

                    // Each geofence must be created using the Geofence.Builder class.
                    Geofence geofence = new Geofence.Builder()
                            // Set the request ID, string to identify the geofence.
                            .setRequestId(requestId)
                            // Set the circular region for this geofence.
                            .setCircularRegion(beacon.getLat().doubleValue(), beacon.getLon().doubleValue(), radius)
                            .setLoiteringDelay(1000 * 60)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build();

                    // The geofence above reports enter, exit and dwell. The loitering delay of
                    // 1000 * 60 = 60000 ms makes dwell fire after one minute inside, and
                    // NEVER_EXPIRE keeps the fence until it is removed.
                    geofencesToMonitor.add(geofence);
                }
            }
        }

        // The request, intent and registration are skipped entirely when no beacon had a location.
        if(geofencesToMonitor.size() > 0){

            GeofencingRequest request =
                    new GeofencingRequest.Builder()
                            // Triggers enter right away when the device is already inside a geofence
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                            .addGeofences(geofencesToMonitor)
                            .build();

            // A pending intent that will be fired when a geofence is triggered
            Intent intent = new Intent(context, GeofenceBoadcastReceiver.class);
            intent.setAction("nl.jalsatia.social.RECEIVE_GEOFENCE");
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call build the same
            // PendingIntent for this intent, with its contents updated, instead of a new one each
            // time.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // addGeofences needs fine location. Without it, the fences are not registered and only
            // an error is logged, with no later retry from here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Register
                L.v("GeofenceManager.monitorBeacons: ACCESS_FINE_LOCATION granted, adding geofences");
                // Registration runs asynchronously. Its success or failure is only logged, and
                // nothing is returned to the caller.
                LocationServices.getGeofencingClient(context)
                        .addGeofences(request, pendingIntent)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                L.v("GeofenceManager.monitorBeacons: addGeofences onSuccess");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                L.e("GeofenceManager.monitorBeacons: addGeofences onFailure", e);
                            }
                        });
            } else {
                L.e("GeofenceManager.monitorBeacons: ACCESS_FINE_LOCATION not granted");
            }

        }
    }

    /**
     * Each fence with the prefix has its suffix parsed, so "Beacon-42" becomes beacon 42, and is
     * passed to BeaconManager as an enter. A non-numeric suffix throws NumberFormatException out
     * of the loop, which stops handling of the remaining fences.
     */
    public static void handleTriggeredEnter(Context context, List<Geofence> triggeredFences){
        for(Geofence geofence : triggeredFences) {
            L.v("GeofenceManager.handleTriggeredEnter " + geofence.getRequestId());
            if(geofence.getRequestId().startsWith(REQUEST_ID_PREFIX)) {
                int beaconId = Integer.parseInt(geofence.getRequestId().substring(REQUEST_ID_PREFIX.length()));
                BeaconManager.getInstance(context).handleBeaconRegionEnter(beaconId, BeaconManager.Source.SOURCE_GEOFENCE);
            }
        }
    }

    /**
     * Mirrors handleTriggeredEnter, but reports an exit for each parsed beacon id.
     */
    public static void handleTriggeredExit(Context context, List<Geofence> triggeredFences){
        for(Geofence geofence : triggeredFences) {
            L.v("GeofenceManager.handleTriggeredExit " + geofence.getRequestId());
            if(geofence.getRequestId().startsWith(REQUEST_ID_PREFIX)) {
                int beaconId = Integer.parseInt(geofence.getRequestId().substring(REQUEST_ID_PREFIX.length()));
                BeaconManager.getInstance(context).handleBeaconRegionExit(beaconId, BeaconManager.Source.SOURCE_GEOFENCE);
            }
        }
    }

}
