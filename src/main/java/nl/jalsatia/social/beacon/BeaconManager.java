/*
 * Keeps the beacon list in a JSON file in app storage and turns beacon region enter and exit
 * events into calls on the loyalty, information and proximity managers. An event can carry a
 * beacon id, which is resolved by reading and parsing the cache file on each lookup, or a Beacon
 * object that is passed on directly. The singleton's context is replaced by the application
 * context of the caller that last asked for the instance.
 */
package nl.jalsatia.social.beacon;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyManager;

import org.json.JSONArray;

public class BeaconManager {
    private static BeaconManager instance = null;
    private Context context;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }

        // A null context is stored as null; the cache methods then throw on file access, and they
        // catch and log that.
        instance.context = context != null ? context.getApplicationContext() : null;


        return instance;
    }

    public void destroy() {
        // Clearing the static reference makes the next getInstance build a new manager, while
        // callers holding the old one can still use it.
        instance = null;
    }

    public void handleBeaconRegionEnter(int id, Source source) {
        handleBeaconRegionEnter(getBeacon(id), source);
    }

    public void handleBeaconRegionEnter(Beacon beacon, Source source) {
        // An unknown id resolves to null and the event is dropped; otherwise the three managers
        // are called in this fixed order.
        if (beacon != null) {
            LoyaltyManager.getInstance(context).handleBeaconRegionEnter(beacon);
            InformationManager.getInstance(context).handleBeaconRegionEnter(beacon);
            ProximityManager.getInstance(context).handleBeaconRegionEnter(beacon);
        }
    }

    public void handleBeaconRegionExit(int id, Source source) {
        handleBeaconRegionExit(getBeacon(id), source);
    }

    public void handleBeaconRegionExit(Beacon beacon, Source source) {
        if (beacon != null) {
            LoyaltyManager.getInstance(context).handleBeaconRegionExit(beacon);
            InformationManager.getInstance(context).handleBeaconRegionExit(beacon);
            ProximityManager.getInstance(context).handleBeaconRegionExit(beacon);
        }
    }


    public void setBeaconsCache(JSONArray beacons) {
        try {
            File dir = context.getFilesDir();
            File beaconsCache = new File(dir, "SocialBeacons.json");

            // A null array leaves any existing cache file untouched; otherwise the file is
            // overwritten, not appended to.
            if (beacons != null) {
                String jsonString = beacons.toString();
                FileOutputStream stream = new FileOutputStream(beaconsCache, false);
                try {
                    stream.write(jsonString.getBytes());
                } finally {
                    stream.close();
                }
            }
        } catch (Exception e) {
            L.e("BeaconManager.getBeaconsCache", e);
        }
    }

    private String getBeaconsCacheAsString() {
        String response = null;
        try {
            File dir = context.getFilesDir();
            File beaconsCache = new File(dir, "SocialBeacons.json");
            if (beaconsCache.exists()) {
                // The buffer is sized from the file length so the cache is read as one string; a
                // missing file or any error yields null.
                byte[] buffer = new byte[(int) beaconsCache.length()];
                FileInputStream stream = new FileInputStream(beaconsCache);
                try {
                    stream.read(buffer, 0, buffer.length);
                } finally {
                    stream.close();
                }
                response = new String(buffer);
            }
        } catch (Exception e) {
            L.e("BeaconManager.getBeaconsCacheAsString", e);
        }

        return response;
    }

    public JSONArray getBeaconsCacheAsJsonArray() {
        JSONArray result = null;
        try {
            String cache = getBeaconsCacheAsString();
            // Returns null both when no cache exists and when the content is not a valid JSON
            // array.
            if (cache != null) {
                result = new JSONArray(cache);
            }
        } catch (Exception e) {
            L.e("BeaconManager.getBeaconsCache", e);
        }

        return result;
    }

    public List<Beacon> getBeaconsCacheAsList() {
        List<Beacon> result = new ArrayList<>();
        try {
            String cache = getBeaconsCacheAsString();
            // Unlike the JSON variant, this returns an empty list when the cache is missing or
            // cannot be parsed.
            if (cache != null) {
                result = Beacon.createListFromJson(cache);
            }
        } catch (Exception e) {
            L.e("BeaconManager.getBeaconsCacheAsList", e);
        }

        return result;
    }

    private Beacon getBeacon(int id) {
        for (Beacon beacon : getBeaconsCacheAsList()) {
            // The null check skips beacons without an id; if no beacon matches after the full
            // scan, null is returned.
            if (beacon.getId() != null && beacon.getId().equals(id)) {
                return beacon;
            }
        }

        return null;
    }

    public enum Source {
        SOURCE_GEOFENCE,
        SOURCE_BLUETOOTH
    }

}
