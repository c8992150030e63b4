/*
 * Checks the markers that CatalogMapFragment places, reusing the navigation and row helpers of
 * CatalogFragmentTest. markers reads the fragment's markers list as "title lat,lng" strings. One
 * test reaches the map through the catalog root's map row and then opens an item whose map row
 * starts a geo: intent. The other places the device with the shadow location manager and opens the
 * "maps" screen with no category, expecting only the nearby item. There is no @Before, so each
 * test calls startMain itself.
 */
package nl.jalsatia.social.fragments.catalog;

import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.click;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.next;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.MarkerOptions;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogMapFragmentTest {
	@After
	public void tearDown() {
		// Each test starts its own server through startMain, and this stops it afterwards.
		TestServer.stop();
	}

	private static List<String> markers(Activity activity) {
		List<String> markers = new ArrayList<>();
		// Reads the markers field of the fragment in mainContent, so the test needs no rendered
		// map.
		for (MarkerOptions marker : ((CatalogMapFragment) activity.getFragmentManager().findFragmentById(R.id.mainContent)).markers) {
			// The coordinates go through double-to-string conversion, which drops trailing zeros:
			// a longitude of 5.1180 prints as 5.118.
			markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		return markers;
	}

	@Test
	public void marksTheItemsOfAMapCategory() throws Exception {
		MainActivity main = CatalogFragmentTest.startMain();
		main.findViewById(R.id.textViewMiddleRow1).performClick();
		Activity root = next(main);
		TestServer.waitFor(() -> rows(root).size() > 0);
		// Position 3 of the root list is the map category, as in CatalogFragmentTest.
		click(root, 3);
		Activity map = next(root);
		TestServer.waitFor(() -> markers(map).size() > 0);
		// All three markers are expected, in this order.
		assertEquals(List.of("Cyralor Utrecht 52.0907,5.1214", "Wasstraat Utrecht 52.0921,5.118", "Cyralor Amersfoort 52.1561,5.3878"), markers(map));

		// A marker opens its item, whose map row hands the position to the maps app.
		Activity item = Robolectric.buildActivity(BasePortraitActivity.class, new Intent(map, BasePortraitActivity.class)
				.putExtra("activity", "catalogitem").putExtra("id", 306)).setup().get();
		// Item 306 is the "Wasstraat Utrecht" entry, at the second marker's position.
		TestServer.waitFor(() -> rows(item).size() > 0);
		// Rows 1 to 3 follow the first row; the map row sits at position 2.
		assertEquals(List.of("Prijs: € 12.50", "Bekijk op de kaart", "In winkelmandje"), rows(item).subList(1, 4));
		click(item, 2);
		// The geo URI gives the position both as its target and inside q, followed by the label
		// with its space encoded as %20.
		assertEquals("geo:52.0921,5.118?q=52.0921,5.118(Wasstraat%20Utrecht)", shadowOf(item).getNextStartedActivity().getDataString());
	}

	@Test
	public void marksTheItemsAroundTheDevice() throws Exception {
		CatalogFragmentTest.startMain();
		// This spot is about 0.0008 degrees of longitude from the Amersfoort item and about 0.27
		// degrees from the two Utrecht items.
		placeDevice(52.1560, 5.3870);
		// Without an id extra, the "maps" screen takes its markers from the device's position.
		Activity map = Robolectric.buildActivity(BasePortraitActivity.class, new Intent(RuntimeEnvironment.getApplication(), BasePortraitActivity.class).putExtra("activity", "maps")).setup().get();
		TestServer.waitFor(() -> markers(map).size() > 0);
		assertEquals(List.of("Cyralor Amersfoort 52.1561,5.3878"), markers(map));
	}

	/** The device's last known network location, which the app may read. */
	public static void placeDevice(double latitude, double longitude) {
		// Coarse location is granted before the location is set, so the app's permission check
		// passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The position is stored as the last known fix of the network provider.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}
}
