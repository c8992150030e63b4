/*
 * Tests the wash card flow: logging in with a card and password, converting an existing loyalty
 * account to a card, and showing the card balance. Each test starts from the main screen launched
 * for branch 101 and stops the test server afterwards. The helpers find the card tile on the home
 * screen and fill the card dialog, and the tests then follow the result into saved preferences,
 * the server's loyalty state and the visible texts. Timing-sensitive steps run inside synchronized
 * (server), so the dialog actions finish before the block is left.
 */
package nl.jalsatia.social.custom.totalwash;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.main.HomeInfoManager;
import nl.jalsatia.social.views.homeview.custom.TotalWashCardHomeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TotalWashTest {
	private MainActivity main;
	/**
	 * Reads the application's default preferences, where a successful card login leaves the card
	 * number under "username".
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		// Launches the main screen for branch 101; every test below starts from it.
		main = launch(101);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The washcard home view, as the home screen builds it from home_info. */
	private TotalWashCardHomeView homeView() {
		// A new layout is built on each call, so a second call reflects the current login state,
		// not a view made earlier.
		LinearLayout home = new LinearLayout(main);
		HomeInfoManager.getInstance(main).updateHomeViews(main, home);
		// Scans children by index until the first TotalWashCardHomeView is found.
		for (int i = 0; ; i++) {
			if (home.getChildAt(i) instanceof TotalWashCardHomeView) {
				return (TotalWashCardHomeView) home.getChildAt(i);
			}
		}
	}

	/** Types the card and password into the open wash card dialog and taps Opslaan. */
	private static AlertDialog save(String card, String password) {
		// Waits for a dialog to be open, because the dialog appears asynchronously after the tile
		// click or action.
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.usernameEditText)).setText(card);
		((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
		// The positive button submits; the dialog is returned so callers can cancel it or wait for
		// it to close.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** Converts jan's account to card 40001234 and waits until the server has moved the points. */
	private void convert() throws Exception {
		// The account must be logged in first so the server knows whose points to move.
		login("jan", "geheim");
		ActionHelper.performAction(main, "washcard");
		save("40001234", "wasgeheim");
		// Polls jan's loyalty amount every 10 ms, for at most 500 rounds (about 5 seconds), until
		// the server reports it as 0.
		for (int i = 0; i < 500 && server.state().getJSONObject("loyalty").getJSONObject("jan").getInt("amount") > 0; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void logsInWithTheCardAndShowsItsBalance() throws Exception {
		TotalWashCardHomeView view = homeView();
		view.performClick();
		// A wrong password must show the failure message and leave the dialog usable for another
		// try.
		save("40001234", "fout");
		TestServer.waitFor(() -> shown("Inloggen mislukt:\nPasnummer of wachtwoord onjuist."));
		// Cancelling and idling the main looper both happen inside the block, so the dialog is
		// already closed when the block ends.
		synchronized (server) {
			// closed before the server answers
			save("40001234", "wasgeheim").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A fresh login after the cancelled one must still succeed and store the card number.
		view.performClick();
		AlertDialog login = save("40001234", "wasgeheim");
		TestServer.waitFor(() -> !login.isShowing());
		assertEquals("40001234", prefs.getString("username", null));

		view.performClick();
		// With a card stored, tapping the tile opens the card screen instead of the login dialog.
		Activity card = next(main);
		TestServer.waitFor(() -> "U heeft € 25.00".equals(((TextView) card.findViewById(R.id.textViewAmount)).getText().toString()));
		assertEquals("Waspas: 40001234", ((TextView) card.findViewById(R.id.textViewMessage)).getText().toString());
		card.findViewById(R.id.buttonPurchase).performClick();
		// The purchase button opens this web page in another activity rather than buying in the
		// app.
		assertEquals("https://waspas.cyralor.example/purchase.aspx", shadowOf(card).getNextStartedActivity().getDataString());

		// A rebuilt home view must show the same balance and card number on two lines.
		TextView balance = homeView().findViewById(R.id.textView);
		TestServer.waitFor(() -> "U heeft € 25.00\nWaspas: 40001234".equals(balance.getText().toString()));
	}

	@Test
	public void convertsTheAccountToTheCardAndLogsInWithIt() throws Exception {
		convert();
		synchronized (server) {
			// the login with the card is answered after the dialog has closed
			TestServer.waitFor(() -> shown("Geactiveerd"));
		}
		TestServer.waitFor(() -> "40001234".equals(prefs.getString("username", null)));
		// After conversion jan's account is emptied and the card holds the points, 160 here.
		assertEquals(0, server.state().getJSONObject("loyalty").getJSONObject("jan").getInt("amount"));
		assertEquals(160, server.state().getJSONObject("loyalty").getJSONObject("40001234").getInt("amount"));
		// The stored profile no longer holds jan's e-mail, so the old account's profile has been
		// replaced.
		assertFalse(prefs.getString("profile", "").contains("jan@"));
	}

	@Test
	public void aCardLoginThatFailsAfterTheConversionIsShown() throws Exception {
		convert();
		synchronized (server) {
			// the server goes away after the conversion, before it answers the login with the card
			TestServer.waitFor(() -> shown("Geactiveerd"));
			// Stopping the server inside the block makes the login with the card fail after
			// "Geactiveerd" was shown.
			server.stop();
		}
		TestServer.waitFor(() -> "Inloggen mislukt.\nProbeer het nog een keer.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed card login leaves no username stored, so the user is not left half logged in.
		assertNull(prefs.getString("username", null));
	}
}
