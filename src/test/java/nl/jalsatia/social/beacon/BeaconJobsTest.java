/*
 * Exercises the app's beacon handling without any screen: a boot broadcast, the two android-job
 * jobs, and BeaconManager's region-enter path. setUp restarts the server through TestServer.start,
 * stores company, branch and main-class preferences, and fills BeaconManager's cache with the
 * beacons of the server's first branch. Assertions read back what the app sent through
 * server.state() and server.stored(...), or what it left in preferences, notifications and started
 * services. runJob runs a job directly instead of through the scheduler. flush waits until the
 * serial AsyncTask queue has drained.
 */
package nl.jalsatia.social.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.cyralor.TestServer;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.bluetooth.BeaconServiceReviveJob;
import nl.jalsatia.social.data.base.DatabaseManager;
import stubserver.StubServer;

/** Beacon work without a screen: boot, the scheduled jobs and the timing of region enters. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
	/**
	 * Returned by TestServer.start; its state() and stored(...) views are what every assertion
	 * compares against.
	 */
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Must run before BeaconManager.getInstance below, because start() clears the app's
		// singletons and database helper, so this test gets a fresh manager.
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// These are the values a user who has already set up the app would have; commit writes
		// them synchronously, so they are in place before any app code reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("companyId", 3906).putInt("branchId", 101)
				.putString("mainclass", "nl.cyralor.MainActivity").commit();
		// The cache is seeded straight from the server's seed data, so the boot and enter tests
		// have beacons to work with without downloading the branch first.
		BeaconManager.getInstance(app).setBeaconsCache(server.state().getJSONArray("branches").getJSONObject(0).getJSONArray("beacons"));
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Runs the scheduled job of the tag as android-job's job service does. */
	private void runJob(String tag) {
		// Both jobs are scheduled, so a request exists for either tag; only the first request
		// found for the tag is run.
		BeaconUpdateJob.scheduleJob(app);
		BeaconServiceReviveJob.scheduleJob(app);
		JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
		// A created PlatformJobService is the host the proxy runs the request in, as the system's
		// job service would be.
		PlatformJobService host = Robolectric.buildService(PlatformJobService.class).create().get();
		new JobProxy.Common(host, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
	}

	/** Waits until the requests queued so far have run. */
	private void flush() {
		// The marker task is queued behind every earlier task on the serial executor, so once it
		// has set the flag those tasks have run; waitFor keeps idling the main looper meanwhile,
		// so callbacks they post are delivered too.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestServer.waitFor(done::get);
	}

	@Test
	public void bootRegistersTheCachedBeaconsAgain() {
		// Without the location permission the boot path would not reach the geofence registration
		// whose logged failure the wait below looks for.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Play services is not here: the geofences reach it and its refusal is logged
		TestServer.waitFor(() -> server.stored("log").toString().contains("addGeofences onFailure"));
	}

	@Test
	public void updateJobRefreshesTheBranchAndSendsThePoints() throws Exception {
		// One unsent loyalty record for target 501 with amount 5 gives the update job points to
		// send.
		DatabaseManager db = DatabaseManager.getInstanceAndOpen(app);
		ContentValues points = new ContentValues();
		points.put("loy_targetId", 501);
		points.put("loy_amount", 5);
		points.put("loy_datetime", 1000L);
		db.getLoyalty().insert(points);
		// Each getInstanceAndOpen is paired with a close, because DatabaseManager counts opens
		// (TestServer.start resets that counter).
		db.close();
		runJob(BeaconUpdateJob.JOB_TAG);
		// Both effects of the job are awaited: the points arriving at the server under
		// "anonymous", and the branch refresh writing headerColor into preferences.
		TestServer.waitFor(() -> server.state().optJSONObject("loyalty").has("anonymous")
				&& PreferenceManager.getDefaultSharedPreferences(app).contains("headerColor"));
		assertEquals(5, server.state().getJSONObject("loyalty").getJSONObject("anonymous").getInt("amount"));
		assertEquals("#1E5AA8", PreferenceManager.getDefaultSharedPreferences(app).getString("headerColor", null));
	}

	@Test
	public void reviveJobStartsTheServiceOnlyWhenStopped() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BeaconService.class);
		// The shadow ActivityManager reports BeaconService as running, so the revive job must
		// start nothing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		runJob(BeaconServiceReviveJob.JOB_TAG);
		assertNull(shadowOf(app).getNextStartedService());

		// With no running services reported, the same job now has to start BeaconService.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		runJob(BeaconServiceReviveJob.JOB_TAG);
		assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void enterNotifiesOncePerCooldownAndPostsProximityOncePerFiveMinutes() {
		BeaconManager beacons = BeaconManager.getInstance(app);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		beacons.handleBeaconRegionEnter(501, BeaconManager.Source.SOURCE_BLUETOOTH);
		TestServer.waitFor(() -> shadowOf(notifications).getNotification(11) != null);
		// Clearing notification 11 ensures the next check only sees a new post.
		notifications.cancelAll();
		// within the beacon's 60 minutes: the information, cached by now, would be notified at once
		beacons.handleBeaconRegionEnter(501, BeaconManager.Source.SOURCE_GEOFENCE);
		// The second enter posts nothing even though its source differs, because the cooldown
		// counts from the first notice.
		assertNull(shadowOf(notifications).getNotification(11));

		// a new process finds the last notice 61 minutes back in the stored history
		DatabaseManager db = DatabaseManager.getInstanceAndOpen(app);
		ContentValues history = new ContentValues();
		history.put("nhi_infoId", 11);
		// 61 minutes is one minute past the 60-minute cooldown, so this history row no longer
		// blocks a notice.
		history.put("nhi_datetime", System.currentTimeMillis() - 61 * 60000L);
		db.getNotificationHistory().update(history);
		db.close();
		// destroy drops InformationManager's in-memory state, so the next enter must rely on the
		// history row written above.
		InformationManager.getInstance(app).destroy();
		beacons.handleBeaconRegionEnter(501, BeaconManager.Source.SOURCE_BLUETOOTH);
		TestServer.waitFor(() -> shadowOf(notifications).getNotification(11) != null);
		// Lets the proximity posts queued by all three enters finish before they are counted.
		flush();
		// Three enters within a few seconds store exactly one proximity record, matching the
		// five-minute limit in the test name.
		assertEquals(1, server.stored("proximity").length());
	}
}
