/*
 * Checks the local info list, which joins nearby catalog entries with information from beacons in
 * range. The test starts the main screen, places the device at fixed coordinates, and opens the
 * list, which first shows three nearby rows. A beacon region enter then adds its information as a
 * fourth row at the top. Clicking rows starts either an information screen or a catalog item
 * screen.
 */
package nl.jalsatia.social.fragments;

import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.click;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.nextIntent;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import nl.cyralor.TestServer;
import nl.jalsatia.social.beacon.InformationManager;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.fragments.catalog.CatalogFragmentTest;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragmentTest;
import nl.jalsatia.social.main.BasePortraitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalInfoListFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void listsWhatIsNearTheDeviceAndOpensIt() throws Exception {
		CatalogFragmentTest.startMain();
		// These coordinates sit near the test data's Utrecht entries, so three of them are listed.
		CatalogMapFragmentTest.placeDevice(52.0910, 5.1215);
		Activity local = Robolectric.buildActivity(BasePortraitActivity.class, new Intent(RuntimeEnvironment.getApplication(), BasePortraitActivity.class).putExtra("activity", "localinfo")).setup().get();
		TestServer.waitFor(() -> rows(local).size() == 3);
		// A beacon in sight, as the beacon service reports it.
		InformationManager.getInstance(local).handleBeaconRegionEnter(Beacon.createListFromJson(
				"[{\"id\": 502, \"information\": [{\"id\": 12, \"action\": \"show\", \"description\": \"Wasstraat open\"}]}]").get(0));
		TestServer.waitFor(() -> rows(local).size() == 4);
		// The beacon's information comes first, ahead of the catalog rows.
		assertEquals(List.of("Wasstraat open", "Cyralor Utrecht", "Parkeren bij de Oudegracht", "Wasstraat Utrecht"), rows(local));

		click(local, 0);
		Intent info = nextIntent(local);
		assertEquals("information", info.getStringExtra("activity"));
		assertEquals(12, info.getIntExtra("id", 0));
		// Row 1 is a catalog entry and opens catalog item 305.
		click(local, 1);
		Intent item = nextIntent(local);
		assertEquals("catalogitem", item.getStringExtra("activity"));
		assertEquals(305, item.getIntExtra("id", 0));
	}
}
