/*
 * Tests that geofence transitions sent to the receiver reach the beacon handling and end up as
 * proximity records on the stub server, with no Bluetooth granted. transition() builds the
 * broadcast that Play services would send: the transition type plus a list holding one parcelled
 * Geofence. Setup stores branch 101 and starts the stub server, and teardown stops it.
 */
package nl.jalsatia.social.geofence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBoadcastReceiverTest {
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// Branch 101 is stored before the app reads it, so the branch's fences and beacons are the
		// ones used.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 101).commit();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The intent Play services sends for a transition of the beacon's fence. */
	private void transition(int transition, int beaconId) {
		// The fence's request id "Beacon-<id>" carries the beacon id. The fence itself always says
		// ENTER, and only the intent extra carries the transition under test.
		Parcel parcel = Parcel.obtain();
		((Parcelable) new Geofence.Builder().setRequestId("Beacon-" + beaconId).setCircularRegion(52.09, 5.12, 50)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
		ArrayList<byte[]> fences = new ArrayList<>();
		// The geofence-list extra holds each fence as raw marshalled parcel bytes.
		fences.add(parcel.marshall());
		app.sendBroadcast(new Intent(app, GeofenceBoadcastReceiver.class).setAction("nl.jalsatia.social.RECEIVE_GEOFENCE")
				.putExtra("com.google.android.location.intent.extra.transition", transition)
				.putExtra("com.google.android.location.intent.extra.geofence_list", fences));
	}

	@Test
	public void fenceTransitionsReachTheBeaconManagersWithoutBluetooth() throws Exception {
		// Only location is granted. Bluetooth stays off, so only fences can report beacons.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).setup();
		// Play services is not here: the branch's fences reach it and its refusal is logged
		TestServer.waitFor(() -> server.stored("log").toString().contains("addGeofences onFailure"));
		// After an exit for 502 and an enter for 501 there is a single record, and it belongs to
		// 501.
		transition(Geofence.GEOFENCE_TRANSITION_EXIT, 502);
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, 501);
		TestServer.waitFor(() -> server.stored("proximity").length() == 1);
		assertEquals(501, server.stored("proximity").getJSONObject(0).getInt("targetId"));
		// A dwell counts like an enter and adds a second record, for 502.
		transition(Geofence.GEOFENCE_TRANSITION_DWELL, 502);
		TestServer.waitFor(() -> server.stored("proximity").length() == 2);
		assertEquals(502, server.stored("proximity").getJSONObject(1).getInt("targetId"));
	}
}
