/*
 * Watches the device location and, for each accepted fix, asks the server for the catalogue items
 * listed at that position. The resulting list goes to the registered listeners on the main thread.
 * start first uses the last known network location and then subscribes to GPS updates; each step
 * needs its own permission, and both are skipped in screenshot test mode. The newest list is
 * cached, so a listener added later receives it straight away. start must run before any fix is
 * handled, because onLocationChanged reads the context that start stores.
 */
package nl.jalsatia.social.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps listening for location changes of the device and when the location of the device
 * is changed it fetches the CatalogItems visible at the new location and call the listener with the results.
 */
public class LocationManager
    {
    private static LocationManager instance;

    /**
     * Listeners are called in the order they were added. The same listener added twice is called
     * twice, and one remove drops only its first entry.
     */
    private ArrayList<LocationItemListener> itemListeners = new ArrayList<LocationItemListener>();
    /**
     * Null until the first server response arrives; each later response replaces it rather than
     * merging.
     */
    private List<JSONObject> lastVisibleItemList;
    private Context context;
    private android.location.LocationManager locationManager;
    private LocationListener locationListener;


    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    public void destroy() {
        instance = null;
    }

    private LocationManager() {
    }

    /**
     * Informs when items for the user's visible catalogue has been obtained.
     */
    public interface LocationItemListener {

        void onLocationItems(List<JSONObject> items);
    }

    /**
     * When a list is already cached, the new listener receives it at once, on the caller's thread.
     */
    public void addItemListener(LocationItemListener listener) {
        itemListeners.add(listener);
        if (lastVisibleItemList != null) {
            listener.onLocationItems(lastVisibleItemList);
        }
    }

    public void removeItemListener(LocationItemListener listener) {
        itemListeners.remove(listener);
    }

    /**
     * The last known fix calls the outer onLocationChanged directly, so it bypasses the
     * five-second throttle in the listener below.
     */
    public void start(Context context) {
        this.context = context;
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            if (!Constants.isUITestForScreenshots && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    onLocationChanged(lastLocation);
                }
            }
        } catch (Exception e) {
            // getLastKnownLocation may throw, for example a SecurityException
            Log.w("Social", "Last known location warning", e);
        }

        locationListener = new LocationListener() {

            // The minimum gap, in milliseconds, between two fixes that trigger a server request.
            private static final long MINIMUM_INTERVAL = 5000L;

            private long lastUpdateTime = 0;

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onLocationChanged(Location location) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // lastUpdateTime starts at 0, so the first fix always passes. A fix 3000 ms after
                // the last accepted one is dropped, 5001 ms passes, and exactly 5000 ms is dropped
                // because the test is strict.
                if (currentTime - lastUpdateTime > MINIMUM_INTERVAL) {
                    lastUpdateTime = currentTime;
                    Log.i("Social","On location changed");
                    LocationManager.this.onLocationChanged(location);
                }
            }
        };

        if (!Constants.isUITestForScreenshots && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With minTime and minDistance at 0, every GPS fix is delivered, and throttling
            // happens in the listener.
            locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    public void stop() {
        // The null check makes a second stop harmless. After a stop, start must be called again
        // before new updates arrive.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }


    private void onLocationChanged(Location location) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final boolean catalogFromCompany = prefs.getBoolean("catalogFromCompany", false);
        final int defaultId = catalogFromCompany ? 0 : 0;
        // catalogFromCompany decides whether the companyId or the branchId preference is sent;
        // both fall back to 0.
        String idPrefName = catalogFromCompany ? "companyId" : "branchId";
        int id = prefs.getInt(idPrefName, defaultId);

        // Start RequestJsonAsyncTask for Gps services
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {

            @Override
            public void update(Object json) {
                JSONObject jobj = (JSONObject)json;
                final List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
                try {
                    // A missing "items" array or a bad element is logged, and the entries parsed
                    // so far are kept. For example, if element 2 is not an object, elements 0 and
                    // 1 are delivered and the rest are dropped.
                    JSONArray items = jobj.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        jsonObjects.add(item);
                    }
                } catch (JSONException e) {
                    L.e("Gps JSON items", e, "Gps");
                }

                // Update last visible item listener so it also gets the items in future when
                //  listeners get added
                lastVisibleItemList = jsonObjects;

                // Posting to the main looper makes the listener callbacks run on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        // Inform gps listeners about the update
                        List<LocationItemListener> listeners = (List<LocationItemListener>)itemListeners.clone();
                        for (LocationItemListener listener: listeners) {
                            try {
                                listener.onLocationItems(jsonObjects);
                            } catch (Exception ex) {
                                L.e("onLocationItems exception, removing listener", ex, "Gps");
                                // A listener that throws is dropped, so it receives no further
                                // lists.
                                itemListeners.remove(listener);
                            }
                        }
                    }
                });
            }
        }, context);

        // The coordinates are appended with Java's default double formatting. For example, id 12,
        // longitude 4.9 and latitude 52.3 give "...&id=12&lon=4.9&lat=52.3".
        task.setRequest("servlet/catalog/item?action=list-by-location&id=" + id + "&lon=" + location.getLongitude() + "&lat=" + location.getLatitude());
        task.execute();
    }

}
