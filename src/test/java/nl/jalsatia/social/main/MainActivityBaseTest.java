/*
 * Tests the tabs main screen through Launcher, a minimal app launcher that extends it. start()
 * stores a branch, builds the activity and waits for branch info. tabs() reads the tab titles.
 * Each test must set controller, because teardown destroys it and then stops the stub server. The
 * tests check the tab set for a branch, the tab chosen by notification extras, fixed versus
 * scrollable mode, and rebuilding on a branch change.
 */
package nl.jalsatia.social.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;

/** The tabs main screen, started as an app's launcher that extends it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBaseTest {
	/** An app's launcher on the tabs main screen, as nl.cyralor.MainActivity is on the button home. */
	public static class Launcher extends MainActivityBase {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The company id is stored before super.onCreate, so the base screen finds it while it
			// is created.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("companyId", 3906).commit();
			super.onCreate(savedInstanceState);
		}
	}

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<Launcher> controller;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@After
	public void tearDown() {
		// A test that does not assign controller leaves it null here.
		controller.pause().stop().destroy();
		TestServer.stop();
	}

	/** Starts the launcher with branch 101 stored (0: none) and waits for its branch info. */
	public static ActivityController<Launcher> start(int branchId) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", branchId).commit();
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		// With 0 there is no branch to load, so there is nothing to wait for.
		if (branchId > 0) {
			TestServer.waitFor(() -> "Cyralor Utrecht".equals(BranchManager.getInstance().getBranchName()));
		}
		return controller;
	}

	public static List<String> tabs(Activity a) {
		TabLayout tabLayout = a.findViewById(R.id.tabLayout);
		List<String> titles = new ArrayList<>();
		// Titles are kept in tab order, so their list position is the pager index.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			titles.add(tabLayout.getTabAt(i).getText().toString());
		}
		return titles;
	}

	@Test
	public void theTabsFollowTheBranchAndEachShowsItsFragment() {
		Launcher a = (controller = start(101)).get();
		assertEquals(Arrays.asList("Nieuws", "Informatie", "Assortiment", "Kaart", "In de buurt", "Sparen", "Timer", "Vragen",
				"Contact"), tabs(a));
		TabLayout tabLayout = a.findViewById(R.id.tabLayout);
		ViewPager pager = a.findViewById(R.id.viewPager);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).select();
			// Draining the looper lets the selection reach the pager before its position is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
			// The check goes through the adapter's getItem at each index and asks for a created
			// view.
			assertNotNull(((MainActivityBase.SectionsPagerAdapter) pager.getAdapter()).getItem(i).getView());
		}
	}

	@Test
	public void notificationExtrasSelectTheirTab() {
		controller = start(101);
		ViewPager pager = controller.get().findViewById(R.id.viewPager);
		// Each extra selects the tab of the list above: loyalty gives 5 (Sparen), lens timer gives
		// 6 (Timer), and order gives 8 (Contact).
		controller.newIntent(new Intent().putExtra("loyaltyNotification", true));
		assertEquals(5, pager.getCurrentItem());
		controller.newIntent(new Intent().putExtra("lensTimerNotification", true));
		assertEquals(6, pager.getCurrentItem());
		controller.newIntent(new Intent().putExtra("lensTimerNotificationOrder", true));
		assertEquals(8, pager.getCurrentItem());
	}

	@Test
	public void fewTabsSpreadAcrossTheWidthAndManyScroll() {
		TabLayout tabLayout = (controller = start(0)).get().findViewById(R.id.tabLayout);
		// Without a branch there are few tabs, so they spread as fixed. Once branch 101 adds more,
		// they scroll.
		assertEquals(TabLayout.MODE_FIXED, tabLayout.getTabMode());
		prefs.edit().putInt("branchId", 101).commit();
		BranchManager.getInstance().refresh();
		TestServer.waitFor(() -> "Cyralor Utrecht".equals(BranchManager.getInstance().getBranchName()));
		assertEquals(TabLayout.MODE_SCROLLABLE, tabLayout.getTabMode());
	}

	@Test
	public void theTabsFollowThePreferencesAndAreRebuiltOnABranchChange() {
		// News and information are switched off, and loyalty, a web tab named "Winkel" and
		// appointments with a customer number are switched on.
		prefs.edit().putBoolean("newsVisible", false).putBoolean("informationModule", false).putBoolean("loyalty", true)
				.putString("webtabUrl", "https://www.cyralor.example").putString("webtabName", "Winkel")
				.putBoolean("appointmentModule", true).putInt("optifileCustomerNumber", 1234).commit();
		Launcher a = (controller = start(0)).get();
		// The web tab comes first, then Sparen, Afspraak and Contact.
		assertEquals(Arrays.asList("Winkel", "Sparen", "Afspraak", "Contact"), tabs(a));
		prefs.edit().putInt("branchId", 101).commit();
		BranchManager.getInstance().refresh();
		TestServer.waitFor(() -> "Cyralor Utrecht".equals(BranchManager.getInstance().getBranchName()));
		// Once branch 101 loads, the same TabLayout is rebuilt: Winkel and Afspraak disappear,
		// Nieuws and the branch tabs appear, and Informatie is still absent.
		assertEquals(Arrays.asList("Sparen", "Nieuws", "Assortiment", "Kaart", "In de buurt", "Timer", "Vragen", "Contact"),
				tabs(a));
	}
}
