/*
 * Robolectric tests that drive the shop from the catalog screens into the cart. An item screen
 * adds entries, and both the toolbar total and the cart rows follow them. A shipping choice
 * changes the total, and a cart rebuilt after its manager is destroyed reads back what was stored.
 * The second test puts an item straight into CartManager, logs in from the cart, and checks the
 * order the stub server holds and the payment screen that Bestellen opens. Screen and row helpers
 * come from CatalogFragmentTest, and the server is stopped after each test.
 */
package nl.jalsatia.social.fragments.shop;

import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.click;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.list;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.next;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.nextIntent;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.nextScreen;
import static nl.jalsatia.social.fragments.catalog.CatalogFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragmentTest;
import nl.jalsatia.social.main.GenericFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Opens the catalog through the home screen's middle button. It waits for the catalog rows and
	 * for the cart's shipping options, because the first test later picks shipping position 1 from
	 * the cart.
	 */
	private static ActivityController<Activity> catalog() throws Exception {
		MainActivity main = CatalogFragmentTest.startMain();
		main.findViewById(R.id.textViewMiddleRow1).performClick();
		ActivityController<Activity> root = nextScreen(main);
		TestServer.waitFor(() -> rows(root.get()).size() > 0 && CartManager.getInstance(null).getShippings().length > 0);
		return root;
	}

	/**
	 * Finds the total label purely by position: the second child of the fragment view's second
	 * child. A change to that screen's layout breaks this lookup.
	 */
	private static TextView toolbarTotal(Activity catalog) {
		ViewGroup screen = (ViewGroup) catalog.getFragmentManager().findFragmentById(R.id.mainContent).getView();
		return (TextView) ((ViewGroup) screen.getChildAt(1)).getChildAt(1);
	}

	/**
	 * Gets a new row view from the adapter, with no convert view, and clicks the view with the
	 * given id inside it. This works on rows the list has not laid out.
	 */
	private static void clickInRow(Activity activity, int position, int id) {
		list(activity).getAdapter().getView(position, null, list(activity)).findViewById(id).performClick();
	}

	@Test
	public void addsFromTheItemScreenAndChangesTheCart() throws Exception {
		ActivityController<Activity> rootScreen = catalog();
		Activity root = rootScreen.get();
		click(root, 1);
		Activity sub = next(root);
		TestServer.waitFor(() -> rows(sub).size() > 0);
		click(sub, 1);
		Activity item = next(sub);
		TestServer.waitFor(() -> rows(item).size() > 0);
		assertEquals(Arrays.asList("Kleine beurt|Olie verversen en controle van 20 punten.", "", "",
				"Wat doen wij|Olie, filters en een veiligheidscontrole.", "Duur|Ongeveer een uur.", "Prijs: € 89.00", "In winkelmandje"), rows(item));
		// Two taps on "In winkelmandje" (row 6) add the item twice: 2 × 89.00 = 178.00.
		click(item, 6);
		click(item, 6);
		assertEquals("€ 178.00", toolbarTotal(sub).getText().toString());
		// After a pause and resume, the root screen's toolbar shows the same total as the sub
		// screen.
		rootScreen.pause().resume();
		assertEquals("€ 178.00", toolbarTotal(root).getText().toString());

		toolbarTotal(root).performClick();
		Activity cart = next(root);
		assertEquals(Arrays.asList("Winkelmandje", "2x|Kleine beurt|€ 89.00", "", "€ 178.00", "Inloggen"), rows(cart));
		// Decrease takes the entry from 2 to 1.
		clickInRow(cart, 1, R.id.ButtonDecrease);
		Spinner shipping = list(cart).getAdapter().getView(2, null, list(cart)).findViewById(R.id.spinner);
		// Besides setting the selection, the listener is called by hand so the choice counts at
		// once. Shipping option 1 adds 4.95: 89.00 + 4.95 = 93.95.
		shipping.setSelection(1);
		shipping.getOnItemSelectedListener().onItemSelected(shipping, null, 1, 1);
		assertEquals(Arrays.asList("Winkelmandje", "1x|Kleine beurt|€ 89.00", "", "€ 93.95", "Inloggen"), rows(cart));
		assertEquals("€ 93.95", toolbarTotal(root).getText().toString());

		// A new start reads the cart from the database.
		CartManager.getInstance(null).destroy();
		// The rebuilt screen shows 89.00, so the stored cart comes back without the shipping
		// choice that was made.
		Activity again = Robolectric.buildActivity(GenericFragmentActivity.class, new Intent(root, GenericFragmentActivity.class)
				.putExtra("class", CartFragment.class.getName())).setup().get();
		assertEquals(Arrays.asList("Winkelmandje", "1x|Kleine beurt|€ 89.00", "", "€ 89.00", "Inloggen"), rows(again));
		clickInRow(again, 1, R.id.ButtonDecrease);
		// Decreasing a count of 1 removes the row, and the total drops to 0.00.
		assertEquals(Arrays.asList("Winkelmandje", "", "€ 0.00", "Inloggen"), rows(again));
		// added again while the removed entry waits for the server
		click(item, 6);
		assertEquals(Arrays.asList("Winkelmandje", "1x|Kleine beurt|€ 89.00", "", "€ 89.00", "Inloggen"), rows(again));
	}

	@Test
	public void ordersAfterLoggingInFromTheCart() throws Exception {
		Activity root = catalog().get();
		// Built by hand: 2 × 7.50 = 15.00, the total the server's order must hold.
		OrderItem shampoo = new OrderItem();
		shampoo.setItemId(304);
		shampoo.setName("Autoshampoo");
		shampoo.setPrice(7.5);
		shampoo.setAmount(2);
		CartManager.getInstance(root).add(shampoo);
		toolbarTotal(root).performClick();
		Activity cart = next(root);
		// Without a login the cart has five rows, and the last one is "Inloggen".
		assertEquals("Inloggen", rows(cart).get(4));
		assertEquals(5, rows(cart).size());

		click(cart, 4);
		// The intent is only peeked here, so it can be handed back as the result. next(cart) then
		// starts the login screen from it.
		Intent loginIntent = shadowOf(cart).peekNextStartedActivityForResult().intent;
		Activity login = next(cart);
		((EditText) login.findViewById(R.id.usernameEditText)).setText("jan");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("geheim");
		login.findViewById(R.id.loginButton).performClick();
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The login confirmation dialog has to be accepted before the login screen finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Returns the login result to the cart, as the system does when the login screen closes.
		shadowOf(cart).receiveResult(loginIntent, Activity.RESULT_OK, null);

		// The server's "ok" makes the cart reload its rows from the database.
		TestServer.waitFor(() -> CartManager.getInstance(null).getItems()[0] != shampoo);
		JSONObject order = CatalogFragmentTest.server.state().getJSONArray("orders").getJSONObject(0);
		assertEquals(15.0, order.getDouble("total"), 0);
		// After login, row 4 turns into "Account" and a sixth row "Bestellen" appears.
		assertEquals(Arrays.asList("Account", "Bestellen"), rows(cart).subList(4, 6));
		click(cart, 5);
		// One-element array so the lambda can keep the intent it found.
		Intent[] pay = new Intent[1];
		TestServer.waitFor(() -> (pay[0] = nextIntent(cart)) != null);
		assertEquals(BrowserFragment.class.getName(), pay[0].getStringExtra("class"));
		// The payment address ends with the id of the order the server created.
		assertEquals("http://localhost:8089/api/shop/payment/" + order.getInt("id"), pay[0].getStringExtra("id"));

		// A payment never comes from the cache: after the cart changed, Bestellen opens one payment screen.
		CartManager.getInstance(cart).increase(304);
		TestServer.waitFor(() -> CatalogFragmentTest.server.state().optJSONArray("orders").optJSONObject(0).optDouble("total") == 22.5);
		click(cart, 5);
		// The server is stopped and the main looper drained. Exactly one started intent may
		// follow, so the second lookup must be null.
		TestServer.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(nextIntent(cart));
		assertNull(nextIntent(cart));
	}
}
