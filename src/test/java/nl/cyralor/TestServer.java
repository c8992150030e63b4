package nl.cyralor;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server on the port of publish_info's "server" for each test class, and waits
 * for the app's background requests.
 */
public final class TestServer {
	public static final int PORT = 8089;
	private static StubServer server;

	private static final String[] SINGLETONS = {"loyalty.LoyaltyManager", "beacon.ProximityManager",
			"beacon.InformationManager", "beacon.BeaconManager", "main.PublishInfoManager", "main.BranchManager",
			"main.LocationManager", "main.HomeInfoManager", "fragments.shop.CartManager", "radio.RadioStreamManager"};

	/**
	 * Starts a fresh server from the seed data. The app's singletons and its database helper outlive a
	 * test in Robolectric's class loader, so they are dropped first, as a new process would start without them.
	 */
	public static StubServer start() throws Exception {
		stop();
		for (String name : SINGLETONS) {
			Field field = Class.forName("nl.jalsatia.social." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		Class<?> databaseManager = Class.forName("nl.jalsatia.social.data.base.DatabaseManager");
		Field database = databaseManager.getDeclaredField("databaseManager");
		database.setAccessible(true);
		database.set(null, null);
		Field openCounter = databaseManager.getDeclaredField("openCounter");
		openCounter.setAccessible(true);
		((AtomicInteger) openCounter.get(null)).set(0);
		server = StubServer.start(PORT, new File("stubs/server/data.json"));
		return server;
	}

	/**
	 * Lets the requests of this test end first, so that none of them reaches the next test's server
	 * or delivers its answer into the next test.
	 */
	public static void stop() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		while ((!done.get() || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, as the device would while the requests run. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
