/*
 * Places catalog items on a map as markers, each tagged with its item id. onResume picks one of
 * two sources: a category request when the id extra is positive, or otherwise the shared
 * LocationManager's listener. Both sources end in onLocationItems, which rebuilds the marker
 * lists. showMarkers draws only after onMapReady has stored the map, so whichever of the map and
 * the items arrives last triggers the drawing. The fragment forwards its own lifecycle calls to
 * the MapView.
 */
package nl.jalsatia.social.fragments.catalog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.LocationManager;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalog items with a "latitude" and "longitude" as markers on a map. With an "id" extra (a
 * category, from the catalog screen) it shows that category's items; without one, the items that
 * LocationManager finds around the device. Tapping a marker's info window opens the item.
 */
public class CatalogMapFragment extends FragmentBase implements OnMapReadyCallback, LocationManager.LocationItemListener {

    private MapView mapView;
    private GoogleMap map;
    /**
     * 0 when no id extra is given, which selects the location source.
     */
    private int categoryId;
    /**
     * Set only while the screen is resumed in location mode; onPause uses it to remove the
     * listener and stop the manager.
     */
    private LocationManager locationManager;
    /** The markers computed from the items, with the item id of each; the map shows these. */
    List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    /**
     * Runs parallel to markers: index i holds the item id of marker i, so the two lists must
     * always change together.
     */
    private List<Integer> markerIds = new ArrayList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is discarded; this screen returns only the map view.
        super.onCreateView(inflater, container, savedInstanceState);
        categoryId = getActivity().getIntent().getIntExtra("id", 0);

        mapView = new MapView(getActivity());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // MapView needs its own onCreate with the saved state before use, and the later lifecycle
        // methods forward the rest.
        mapView.onCreate(savedInstanceState);
        // The map arrives asynchronously; until onMapReady runs, map stays null and showMarkers
        // does nothing.
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The tag is the item id that showMarkers set, and it is passed to the item
                // screen.
                FragmentHelper.startActivity("catalogitem", getActivity(), marker.getTag());
            }
        });
        showMarkers();
    }

    /**
     * Items without a name or coordinates get no marker.
     */
    @Override
    public void onLocationItems(List<JSONObject> items) {
        // Both lists are rebuilt together so their indexes keep matching.
        markers = new ArrayList<MarkerOptions>();
        markerIds = new ArrayList<Integer>();
        for (JSONObject item : items) {
            // A key that holds JSON null counts as having no coordinates; an item without "id"
            // still gets a marker, with id 0.
            if (item.has("name") && !item.isNull("latitude") && !item.isNull("longitude")) {
                markers.add(new MarkerOptions().position(new LatLng(item.optDouble("latitude"), item.optDouble("longitude"))).title(item.optString("name")));
                markerIds.add(item.optInt("id"));
            }
        }
        showMarkers();
    }

    private void fetchCategoryItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean catalogFromCompany = prefs.getBoolean("catalogFromCompany", false);
        // With catalogFromCompany true the stored companyId serves as the catalog id, and
        // otherwise branchId does; either one defaults to 0.
        int catalogId = prefs.getInt(catalogFromCompany ? "companyId" : "branchId", 0);

        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                List<JSONObject> list = new ArrayList<JSONObject>();
                // A null response, or one without "items", gives an empty list, which clears all
                // markers.
                JSONArray array = data != null ? ((JSONObject) data).optJSONArray("items") : null;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Entries that are not JSON objects are skipped.
                        if (array.optJSONObject(i) != null) {
                            list.add(array.optJSONObject(i));
                        }
                    }
                }
                onLocationItems(list);
            }
        }, getActivity());
        // nativeId carries the category id from the id extra.
        task.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&nativeId=" + categoryId);
        task.execute();
    }

    /**
     * Replaces all markers. The camera then shows all markers, once the map has its size.
     */
    private void showMarkers() {
        if (map == null || getActivity() == null) {
            return;
        }
        // Clearing first turns each call into a full redraw, so no old marker is left behind.
        map.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < markers.size(); i++) {
            // The tag links the marker to its item id for the info window tap.
            map.addMarker(markers.get(i)).setTag(markerIds.get(i));
            bounds.include(markers.get(i).getPosition());
        }
        // One marker gives no area to fit, so the camera zooms in on it.
        if (markers.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 14));
        } else if (markers.size() > 1 && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            // The size-taking form of newLatLngBounds fits all markers inside a 40 dp padding.
            // Zero markers, or a view whose width or height is still 0, leave the camera where it
            // is.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), mapView.getWidth(), mapView.getHeight(), ViewHelper.scaleDPtoPixel(getActivity(), 40)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (categoryId > 0) {
            // This runs on every resume, so the category markers are fetched again each time the
            // screen returns.
            fetchCategoryItems();
        } else {
            locationManager = LocationManager.getInstance();
            locationManager.start(getActivity());
            // After the manager starts, items arrive through onLocationItems.
            locationManager.addItemListener(this);
        }
    }

    @Override
    public void onPause() {
        if (locationManager != null) {
            // The listener is removed before the manager stops, so no items reach the paused
            // screen.
            locationManager.removeItemListener(this);
            locationManager.stop();
            locationManager = null;
        }
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // mapView stays null if onCreateView never ran; that is why these three methods check for
        // it.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }
}
