/*
 * Robolectric tests that walk the catalog screens against a stub server. startMain starts the
 * server, stores branch 101 in the default preferences, empties the order-item table and builds
 * MainActivity, then waits until BranchManager reports a branch name. The other static helpers are
 * shared with other catalog tests: nextIntent, nextScreen and next turn the last intent a click
 * started into a running activity, while list, rows, texts and click read and tap the list in the
 * mainContent fragment. Rows come from the server after the screen is built, so each test polls
 * with TestServer.waitFor before comparing them.
 */
package nl.jalsatia.social.fragments.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.main.BranchManager;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {
	/**
	 * Set again by every startMain call; tearDown stops the server through TestServer, not through
	 * this field.
	 */
	public static StubServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test begins on a freshly built main screen with a new
		// server.
		main = startMain();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The app as a returning user of branch 101 starts it, with an empty cart database. */
	public static MainActivity startMain() throws Exception {
		server = TestServer.start();
		// commit writes synchronously, so the branch id is stored before MainActivity is built and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", 101).commit();
		DatabaseManager db = DatabaseManager.getInstanceAndOpen(RuntimeEnvironment.getApplication());
		// Clearing and closing the database first means the activity opens an empty cart with its
		// own connection.
		db.getOrderItem().clearTable();
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An empty branch name means the branch data has not arrived yet; tests start only after
		// it has.
		TestServer.waitFor(() -> !BranchManager.getInstance().getBranchName().isEmpty());
		return main;
	}

	/** The next screen of the app that was asked for (other apps' intents, as permission requests, pass). */
	public static Intent nextIntent(Activity from) {
		// Each call takes an intent off the shadow's queue; intents with no component, such as
		// implicit system requests, are dropped until an explicit one or null is found.
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		return intent;
	}

	/** Starts the screen that the last click asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> nextScreen(Activity from) throws Exception {
		Intent intent = nextIntent(from);
		// The class is loaded from the intent's component name and built with that same intent;
		// setup drives it through create, start and resume.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	public static Activity next(Activity from) throws Exception {
		return nextScreen(from).get();
	}

	public static ListView list(Activity activity) {
		// Expects the fragment's root to be a ViewGroup whose first child holds the ListView among
		// its children.
		ViewGroup swipe = (ViewGroup) ((ViewGroup) activity.getFragmentManager().findFragmentById(R.id.mainContent).getView()).getChildAt(0);
		// Scans the children in order and returns the first ListView found.
		for (int i = 0; ; i++) {
			if (swipe.getChildAt(i) instanceof ListView) {
				return (ListView) swipe.getChildAt(i);
			}
		}
	}

	/** The texts of each row, "|" between the texts of one row. */
	public static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view for each position.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static String texts(View view) {
		// A TextView yields its text; a group joins the non-empty texts of its descendants with
		// "|", depth first; any other view yields "". For example, a row holding TextViews "A", ""
		// and "B" gives "A|B".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		List<String> texts = new ArrayList<>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		return String.join("|", texts);
	}

	public static void click(Activity activity, int position) {
		ListView list = list(activity);
		// The adapter's own id is passed, so the click listener sees the same position and id as a
		// real tap.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	@Test
	public void browsesCategoriesAndOpensItemsAndMaps() throws Exception {
		// This main-screen tile opens the catalog root.
		main.findViewById(R.id.textViewMiddleRow1).performClick();
		Activity root = next(main);
		TestServer.waitFor(() -> rows(root).size() > 0);
		// Position 0 is the "Categorieën" header, so the map entry sits at position 3 and
		// "Accessoires" at position 2.
		assertEquals(Arrays.asList("Categorieën", "Onderhoud", "Accessoires", "Vestigingen op de kaart"), rows(root));

		// The map row starts an intent that names CatalogMapFragment and carries id 204; only the
		// intent is checked and no screen is built.
		click(root, 3);
		Intent map = nextIntent(root);
		assertEquals(CatalogMapFragment.class.getName(), map.getStringExtra("class"));
		assertEquals(204, map.getIntExtra("id", 0));

		click(root, 2);
		Activity sub = next(root);
		// The wait needs more than two rows before the list is compared.
		TestServer.waitFor(() -> rows(sub).size() > 2);
		assertEquals(Arrays.asList("Categorieën", "Ruitenwissers", "Accessoires", "Autoshampoo"), rows(sub));

		// An item row starts a "catalogitem" screen for id 304.
		click(sub, 3);
		Intent item = nextIntent(sub);
		assertEquals("catalogitem", item.getStringExtra("activity"));
		assertEquals(304, item.getIntExtra("id", 0));
	}

	@Test
	public void searchesFromTheRootScreen() throws Exception {
		main.findViewById(R.id.textViewMiddleRow1).performClick();
		Activity root = next(main);
		RoboMenu menu = new RoboMenu(root);
		// The fragment fills a RoboMenu directly so the test can get at the SearchView in menu
		// item 2.
		root.getFragmentManager().findFragmentById(R.id.mainContent).onCreateOptionsMenu(menu, root.getMenuInflater());
		((SearchView) menu.findItem(2).getActionView()).setQuery("set wisser", true);

		// Submitting the query starts a results screen that carries the text in its "search"
		// extra.
		Activity found = next(root);
		assertEquals("set wisser", found.getIntent().getStringExtra("search"));
		TestServer.waitFor(() -> rows(found).size() > 0);
		assertEquals(Arrays.asList("Assortiment", "Ruitenwisser set"), rows(found));
		RoboMenu none = new RoboMenu(found);
		found.getFragmentManager().findFragmentById(R.id.mainContent).onCreateOptionsMenu(none, found.getMenuInflater());
		// The results screen builds its menu without a search item.
		assertNull(none.findItem(2));
	}
}
