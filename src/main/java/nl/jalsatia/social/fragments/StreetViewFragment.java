/*
 * Shows a Street View panorama placed by the id extra of the hosting activity's intent. The
 * panorama view is created in onCreateView, and the fragment forwards its lifecycle callbacks to
 * it while it exists. When the panorama is ready, onStreetViewPanoramaReady positions it either by
 * panorama id with a camera bearing and tilt, or by latitude and longitude.
 */
package nl.jalsatia.social.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.FragmentBase;

public class StreetViewFragment extends FragmentBase implements OnStreetViewPanoramaReadyCallback {

    /**
     * Set in onCreateView and cleared in onDestroyView; each forwarding callback checks it for
     * null.
     */
    private StreetViewPanoramaView streetView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating the layout for this fragment
        View view = inflater.inflate(R.layout.streetview_fragment_layout, container, false);
        streetView = (StreetViewPanoramaView) view.findViewById(R.id.streetviewpanorama);
        // The view needs onCreate with the saved state before it can load;
        // getStreetViewPanoramaAsync then calls onStreetViewPanoramaReady once the panorama can be
        // used.
        streetView.onCreate(savedInstanceState);
        streetView.getStreetViewPanoramaAsync(this);

        return view;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // The extra is split on commas. Three or more parts mean panorama id, heading and
            // tilt; two mean latitude and longitude; one part or none leaves the panorama
            // unplaced.
            String idString = intent.getStringExtra("id");
            String id[] = null;
            if (idString != null) {
                id = idString.split(",");
            }
            if (id != null && id.length > 2) {
                streetViewPanorama.setPosition(id[0]);
                float heading = 90;
                // An unparsable heading falls back to 90 and an unparsable tilt to 0; parts after
                // the third are ignored.
                try {
                    heading = Float.parseFloat(id[1]);
                } catch (Exception ex) {
                }
                float tilt = 0;
                try {
                    tilt = Float.parseFloat(id[2]);
                } catch (Exception ex) {
                }
                StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder();
                builder.bearing = heading;
                builder.tilt = tilt;
                // The camera turns over 1000 ms, so for X,45,-10 the panorama with id X is shown
                // at bearing 45 and tilt -10.
                streetViewPanorama.animateTo(builder.build(), 1000);
            }
            else if (id != null && id.length == 2) {
                // Each unparsable coordinate falls back to 0, so 52.1,abc places the panorama at
                // latitude 52.1, longitude 0.
                double latitude = 0;
                try {
                    latitude = Double.parseDouble(id[0]);
                } catch (Exception ex) {
                }
                double longitude = 0;
                try {
                    longitude = Double.parseDouble(id[1]);
                } catch (Exception ex) {
                }
                streetViewPanorama.setPosition(new LatLng(latitude, longitude));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so this only forwards when a view already exists;
        // otherwise onCreateView passes the saved state to the view.
        if (streetView != null) {
            streetView.onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (streetView != null) {
            streetView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (streetView != null) {
            streetView.onPause();
        }
        super.onPause();
    }

    /**
     * The panorama view goes with the fragment's view; a view made again in onCreateView is a new
     * one.
     */
    @Override
    public void onDestroyView() {
        if (streetView != null) {
            streetView.onDestroy();
            // Nulling the field keeps onDestroy from destroying the same view a second time.
            streetView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (streetView != null) {
            streetView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (streetView != null) {
            // Lets the view store its own state in the bundle that onCreateView later hands back
            // to it.
            streetView.onSaveInstanceState(savedInstanceState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        if (streetView != null) {
            streetView.onLowMemory();
        }
        super.onLowMemory();
    }

}
