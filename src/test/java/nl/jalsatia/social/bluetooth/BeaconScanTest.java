/*
 * Drives the Bluetooth LE scan path, from the main screen through to a posted notification and a
 * stored proximity record. setUp restarts the server, stores branch 101, and makes Robolectric
 * report LE support, fine-location permission and an enabled adapter. startService launches
 * MainActivity, answers its permission request, and creates BeaconService from the intent it
 * started. alarm fires the scheduled alarm until a scan callback is registered. scan then hands a
 * hand-built iBeacon record to that callback. The tests check which readings lead to a notice or a
 * server post, and how the next alarm is set.
 */
package nl.jalsatia.social.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.ByteBuffer;
import java.util.UUID;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import stubserver.StubServer;

/** The beacon scan as the main screen starts it for a branch with beaconModule. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
	/**
	 * Proximity UUID written into every fake advertisement; the tests expect the app to recognise
	 * readings carrying it.
	 */
	private static final UUID BEACONS = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
	private StubServer server;
	private Application app;
	private BluetoothAdapter adapter;
	/**
	 * The scan is driven by this shadow's alarms rather than by real time, so the tests fire them
	 * by hand.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 101).commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Starts the main screen, grants its permission request and runs the service it starts. */
	private void startService() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
		// The answer passes new int[3], three zeros, which is PERMISSION_GRANTED for each of up to
		// three requested permissions.
		activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[3]);
		Intent service = shadowOf(activity).getNextStartedService();
		// The service intent carries the branch's beacons as a JSON string, and beacon 501 must be
		// among them.
		assertTrue(service.getStringExtra("beacons").contains("\"id\":501"));
		// Robolectric only records startService, so the service is created and given one start
		// command by hand; the wait then lasts until the service has scheduled its alarm.
		Robolectric.buildService(BeaconService.class, service).create().startCommand(0, 1);
		TestServer.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
	}

	/** Fires the scan alarm, as the device would. */
	private void alarm() throws Exception {
		// send() fires the alarm's PendingIntent at once; the wait ends when the service has
		// registered an LE scan callback.
		alarms.peekNextScheduledAlarm().operation.send();
		TestServer.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	/** An iBeacon advertisement with the given minor, received at the given signal strength. */
	private void scan(int minor, int rssi) {
		// The 30-byte record leaves bytes 0 to 8 zero, then writes the 16-byte UUID, major 100,
		// the 2-byte minor and one measured-power byte of -59, filling positions 9 to 29.
		ByteBuffer record = ByteBuffer.allocate(30);
		record.position(9);
		record.putLong(BEACONS.getMostSignificantBits()).putLong(BEACONS.getLeastSignificantBits());
		record.putShort((short) 100).putShort((short) minor).put((byte) -59);
		// Delivers the record to the single registered callback from a fixed device address, at
		// the given rssi.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record.array());
	}

	@Test
	public void scannedBeaconNotifiesItsInformationAndPostsProximity() throws Exception {
		startService();
		alarm();
		// Minor 1 at -60 dBm is the reading that the assertions below tie to target 501 and
		// information 11.
		scan(1, -60);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestServer.waitFor(() -> shadowOf(notifications).getNotification(11) != null && server.stored("proximity").length() > 0);
		assertEquals("Welkom bij Cyralor Utrecht", shadowOf(notifications).getNotification(11).extras.getString("android.title"));
		// a tap hands the information id to the main screen, which opens the information screen
		Intent tap = shadowOf(shadowOf(notifications).getNotification(11).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(11, tap.getIntExtra("id", 0));
		assertEquals(501, server.stored("proximity").getJSONObject(0).getInt("targetId"));
	}

	@Test
	public void scanKeepsToSignalThresholdAndScreenInterval() throws Exception {
		startService();
		alarm();
		// Of the three readings, the only post is for target 502 from minor 9 at -40 dBm; the weak
		// readings at -95 and -99 dBm, including minor 1, are dropped by the signal threshold.
		scan(1, -95);
		scan(9, -40);
		scan(2, -99);
		TestServer.waitFor(() -> server.stored("proximity").length() > 0);
		assertEquals(502, server.stored("proximity").getJSONObject(0).getInt("targetId"));

		// With the screen off, the next alarm must be a wakeup alarm repeating every 60000 ms and
		// set in the future.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		alarm();
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
		assertEquals(60000, next.interval);
		assertTrue(next.triggerAtTime > SystemClock.elapsedRealtime());
	}
}
