/*
 * Tests LoyaltyManager's beacon points. Entering a beacon region adds its points locally. Sending
 * them to the stub server clears the local total and posts one notification that leads to the
 * loyalty screen. Points not yet sent are added to the totals the screens show, and they reach the
 * server once the home screen runs.
 */
package nl.jalsatia.social.loyalty;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.MainNavigationDrawer;
import nl.jalsatia.social.views.homeview.LoyaltyHomeView;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyManagerTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The beacons of branch 101 as the branch info gives them: 501 (5 points), 502 (10 points). */
	private static List<Beacon> beacons() {
		// "[]" is the fallback when the branch info holds no beacons.
		return Beacon.createListFromJson(BranchManager.getInstance().getBranchInfoString("beacons", "[]"));
	}

	private static int serverPoints() throws Exception {
		return state().getJSONObject("loyalty").getJSONObject("jan").getInt("amount");
	}

	@Test
	public void beaconPointsAreSentOnceAndNotifiedWithALinkToTheLoyaltyScreen() throws Exception {
		start("jan", "geheim");
		LoyaltyManager manager = LoyaltyManager.getInstance(RuntimeEnvironment.getApplication());
		// Entering the same beacon twice counts once: the local total is 5, not 10.
		manager.handleBeaconRegionEnter(beacons().get(0));
		manager.handleBeaconRegionEnter(beacons().get(0));
		assertEquals(5, manager.getLocalTotal());
		// sent again before the first answer, as a resume would: the server answers DUPLICATE_DATA
		manager.sendLoyaltyToServer();
		// The local total clears, and the server holds 120 + 5 = 125, so the repeated send added
		// nothing.
		TestServer.waitFor(() -> manager.getLocalTotal() == 0);
		assertEquals(125, serverPoints());

		List<Notification> notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// One notification, even though the points were sent twice.
		assertEquals(1, notifications.size());
		assertEquals("U heeft 5 punten gespaard bij Cyralor Utrecht", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The notification's saved intent is started as MainActivity's intent, and it leads on to
		// the loyalty screen.
		MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(notifications.get(0).contentIntent).getSavedIntent()).setup().get();
		assertNotNull(started(home, "loyalty"));
	}

	@Test
	public void unsentPointsAddToTheShownTotalsAndGoOutOnResume() throws Exception {
		start("jan", "geheim");
		List<Beacon> beacons = beacons();
		// With the server stopped, beacon 502's 10 points cannot be sent and stay local.
		TestServer.stop();
		LoyaltyManager.getInstance(RuntimeEnvironment.getApplication()).handleBeaconRegionEnter(beacons.get(1));
		settle();

		start("jan", "geheim");
		BasePortraitActivity loyalty = open("loyalty", null);
		TestServer.waitFor(() -> text(loyalty, R.id.textViewAmount).length() > 0);
		// The screen adds the unsent points to the server's: 120 + 10 = 130, while the server
		// still holds 120.
		assertEquals("U heeft 130 punten", text(loyalty, R.id.textViewAmount));
		assertEquals(120, serverPoints());

		// The home screen's loyalty view shows the same sum. Starting it sends the local points,
		// and the server then reaches 130.
		MainNavigationDrawer home = Robolectric.buildActivity(MainNavigationDrawer.class).setup().get();
		TestServer.waitFor(() -> find(home.getWindow().getDecorView(), LoyaltyHomeView.class) != null);
		TextView points = find(home.getWindow().getDecorView(), LoyaltyHomeView.class).findViewById(R.id.textView);
		TestServer.waitFor(() -> points.getText().length() > 0);
		assertEquals("U heeft 130 punten", points.getText().toString());
		TestServer.waitFor(() -> LoyaltyManager.getInstance(home).getLocalTotal() == 0);
		assertEquals(130, serverPoints());
	}
}
