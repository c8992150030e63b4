/*
 * Tests of the drawer main screen. Each test starts a fresh stub server with branch 101 stored,
 * then starts Launcher through Robolectric and drives the main looper until BranchManager holds
 * the expected branch name. The tests then check the drawer menu and header, the order, data and
 * pause/resume of the home views, and how home items become views. The controller field is shared
 * between start() and tearDown, so every test must call start().
 */
package nl.jalsatia.social.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
import nl.jalsatia.social.views.homeview.ButtonGridHomeView;
import nl.jalsatia.social.views.homeview.FooterHomeView;
import nl.jalsatia.social.views.homeview.InfoHomeView;
import nl.jalsatia.social.views.homeview.LoyaltyHomeView;
import nl.jalsatia.social.views.homeview.SlideShowHomeView;
import nl.jalsatia.social.views.homeview.custom.TotalWashCardHomeView;

/** The drawer main screen with its home views, started as an app's launcher that extends it. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationDrawerTest {
	/** An app's launcher on the drawer main screen, as nl.cyralor.MainActivity is on the button home. */
	public static class Launcher extends MainNavigationDrawer {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Written before super.onCreate, so the company id is already in the preferences while
			// the main screen is being created.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("companyId", 3906).commit();
			super.onCreate(savedInstanceState);
		}
	}

	/**
	 * This is the application's default preference store, the same one Launcher.onCreate writes
	 * to.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<Launcher> controller;

	@Before
	public void setUp() throws Exception {
		// Drops the app's singletons and database helper, so no branch info from an earlier test
		// is left behind.
		TestServer.start();
		prefs.edit().putInt("branchId", 101).commit();
	}

	@After
	public void tearDown() {
		// The activity is torn down before TestServer.stop waits for the background requests still
		// running.
		controller.pause().stop().destroy();
		TestServer.stop();
	}

	private Launcher start() {
		controller = Robolectric.buildActivity(Launcher.class).setup();
		// Runs the main looper until the branch info from the server has been loaded, with a 10
		// second limit.
		TestServer.waitFor(() -> "Cyralor Utrecht".equals(BranchManager.getInstance().getBranchName()));
		return controller.get();
	}

	private static ViewGroup homeViews(Launcher a) {
		// The first child of mainContent is a ScrollView, and its single child holds one view per
		// home item, in order.
		return (ViewGroup) ((ScrollView) ((ViewGroup) a.findViewById(R.id.mainContent)).getChildAt(0)).getChildAt(0);
	}

	private static int heightAtWidth(View view, int width) {
		// The width is fixed and the height is unspecified, so the height comes from the view's
		// aspect ratio. For example, a ratio of 0.5 at width 400 gives 200.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	@Test
	public void theDrawerComesFromHomeInfoItsHeaderChoosesTheBranchAndAnItemRunsItsAction() {
		// The key is removed before start, so the item text colour asserted below is the one used
		// when publish info has no btnTextColor.
		PublishInfoManager.getInstance(RuntimeEnvironment.getApplication()).getJson().remove("btnTextColor");
		Launcher a = start();
		NavigationView nav = a.findViewById(R.id.nav_view);
		assertEquals(Color.BLACK, nav.getItemTextColor().getDefaultColor());
		Menu menu = nav.getMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
			assertNotNull(menu.getItem(i).getIcon());
		}
		assertEquals(Arrays.asList("Nieuws", "Catalogus", "Sparen", "Vragen", "Contact"), titles);
		TextView header = nav.getHeaderView(0).findViewById(R.id.headerTextView);
		assertEquals("Cyralor Utrecht", header.getText().toString());
		header.performClick();
		// Runs the fragment transaction queued by the header click, so findFragmentByTag can find
		// it.
		a.getFragmentManager().executePendingTransactions();
		assertNotNull(a.getFragmentManager().findFragmentByTag("Vestiging"));
		// Runs the menu item with id 5 as a tap would. The test expects it to start the screen
		// whose "activity" extra is "contact".
		menu.performIdentifierAction(5, 0);
		assertEquals("contact", shadowOf(a).getNextStartedActivity().getStringExtra("activity"));
	}

	@Test
	public void theHomeViewsAreBuiltInOrderLoadTheirDataAndPauseAndResume() throws Exception {
		// A stored login makes this a returning, logged-in user, which the loyalty tile's points
		// text depends on.
		prefs.edit().putBoolean("loginRegistered", true).putString("username", "jan").putString("password", "geheim").commit();
		Launcher a = start();
		ViewGroup views = homeViews(a);
		List<Class<?>> types = new ArrayList<>();
		for (int i = 0; i < views.getChildCount(); i++) {
			types.add(views.getChildAt(i).getClass());
		}
		assertEquals(Arrays.asList(SlideShowHomeView.class, ButtonGridHomeView.class, LoyaltyHomeView.class, TotalWashCardHomeView.class,
				InfoHomeView.class, FooterHomeView.class), types);
		assertEquals(200, heightAtWidth(views.getChildAt(0), 400));
		assertEquals(Color.parseColor("#E3F2FD"), ((ColorDrawable) views.getChildAt(2).getBackground()).getColor());
		assertEquals("Nieuws", ((TextView) ((ViewGroup) ((ViewGroup) views.getChildAt(1)).getChildAt(0)).getChildAt(0)).getText().toString());
		ImageView slide = (ImageView) ((ViewGroup) views.getChildAt(0)).getChildAt(0);
		// The slide image and the texts of the loyalty and info tiles arrive by requests, so the
		// test waits for all three before asserting.
		TestServer.waitFor(() -> slide.getDrawable() instanceof TransitionDrawable
				&& text(views.getChildAt(2)).length() > 0 && text(views.getChildAt(4)).length() > 0);
		assertEquals("U heeft 120 punten", text(views.getChildAt(2)));
		assertEquals("Nieuwe openingstijden", text(views.getChildAt(4)));
		assertEquals("U bent aangemeld bij Cyralor Utrecht", text(views.getChildAt(5)));
		// timerTask is read by reflection: pausing clears it and resuming sets it again.
		java.lang.reflect.Field task = SlideShowHomeView.class.getDeclaredField("timerTask");
		task.setAccessible(true);
		controller.pause();
		assertNull(task.get(views.getChildAt(0)));
		controller.resume();
		assertNotNull(task.get(views.getChildAt(0)));
		SlideShowHomeView slideShow = (SlideShowHomeView) views.getChildAt(0);
		slideShow.stop();
		views.removeView(slideShow);
		// An update that arrives after the view has been stopped and removed must not throw, or
		// the test fails.
		slideShow.update(new JSONObject("{\"items\": [{\"mediaId\": 121}]}"));
	}

	private static String text(View view) {
		return ((TextView) view.findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void homeItemsBecomeViewsWithTheirImageColourAndRatioAndUnknownTypesAreSkipped() throws Exception {
		JSONObject home = HomeInfoManager.getInstance(RuntimeEnvironment.getApplication()).getJson().getJSONObject("home");
		// Three items: an info item with an image, an item of unknown type, and a button grid with
		// a colour and ratio 0.25.
		home.put("items", new JSONArray("[{\"type\": \"info\", \"infoId\": 24, \"image\": \"ic_tab_info\"}, {\"type\": \"onbekend\"},"
				+ " {\"type\": \"buttons\", \"color\": \"#FF0000\", \"aspectRatio\": 0.25}]"));
		ViewGroup views = homeViews(start());
		// Only two views are built, because the item of unknown type produces none.
		assertEquals(2, views.getChildCount());
		// The info item's "image" name becomes a bitmap background rather than a colour.
		assertEquals(BitmapDrawable.class, views.getChildAt(0).getBackground().getClass());
		assertEquals(Color.RED, ((ColorDrawable) views.getChildAt(1).getBackground()).getColor());
		// A ratio of 0.25 at width 400 gives 400 × 0.25 = 100.
		assertEquals(100, heightAtWidth(views.getChildAt(1), 400));
		TestServer.waitFor(() -> text(views.getChildAt(0)).equals("Over Cyralor"));
	}
}
