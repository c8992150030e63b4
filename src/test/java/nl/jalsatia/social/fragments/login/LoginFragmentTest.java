/*
 * Robolectric tests of the login screen, opened with open("login", null), checking both the
 * dialogs it shows and the default SharedPreferences it writes. login types a username and
 * password, presses the login button and returns the message of the dialog that follows. The tests
 * cover a login whose screen is destroyed before the answer arrives, a wrong and then right
 * password, logout online and offline, the preset question telephone after login, and both forms
 * of forgotten-password handling.
 */
package nl.jalsatia.social.fragments.login;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Types the credentials, clicks login and returns the message of the dialog that follows.
	 */
	private static String login(BasePortraitActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
		return dialog(null);
	}

	@Test
	public void loginFillsThePreferencesAndReturnsOkAfterTheServersErrorOnAWrongPassword() throws Exception {
		SharedPreferences prefs = start(null, null);
		BasePortraitActivity left = open("login", null);
		((EditText) left.findViewById(R.id.usernameEditText)).setText("jan");
		((EditText) left.findViewById(R.id.passwordEditText)).setText("geheim");
		left.findViewById(R.id.loginButton).performClick();
		// The first screen is paused, stopped and destroyed right after its login is sent; settle
		// then lets the pending work finish.
		controller.pause().stop().destroy();
		settle();
		latest();
		// A login whose screen was destroyed leaves loginRegistered false.
		assertFalse(prefs.getBoolean("loginRegistered", false));

		BasePortraitActivity activity = open("login", null);
		assertEquals("Pasnummer/Gebruikersnaam", text(activity, R.id.usernameLabelTextView));
		assertEquals("Inloggen mislukt:\nGebruikersnaam of wachtwoord onjuist.", login(activity, "jan", "fout"));
		assertFalse(prefs.getBoolean("loginRegistered", false));
		// The error dialog is kept so dialog(error) reads the message of the next dialog, not this
		// one.
		AlertDialog error = latest();
		((EditText) activity.findViewById(R.id.passwordEditText)).setText("geheim");
		activity.findViewById(R.id.loginButton).performClick();
		// After the error, the same screen logs in with the right password.
		assertEquals("Ingelogd als Jan de Vries", dialog(error));
		assertTrue(prefs.getBoolean("loginRegistered", false));
		assertEquals("geheim", prefs.getString("password", null));
		// A successful login stores the password, the external id and the profile with its two
		// items.
		assertEquals("20000123", prefs.getString("externalId", null));
		assertEquals(2, new JSONObject(prefs.getString("profile", null)).getJSONArray("items").length());
		// The positive button finishes the screen with RESULT_OK.
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void logoutClearsTheLogin() throws Exception {
		// Starting as "jan" means the screen opens already logged in.
		SharedPreferences prefs = start("jan", "geheim");
		BasePortraitActivity activity = open("login", null);
		// When logged in, the button reads "Uitloggen" and the username field is disabled.
		assertEquals("Uitloggen", text(activity, R.id.loginButton));
		assertFalse(activity.findViewById(R.id.usernameEditText).isEnabled());
		activity.findViewById(R.id.loginButton).performClick();
		assertEquals("Uitgelogd", dialog(null));
		// The default is true here, so the assertion holds only if loginRegistered is stored as
		// false.
		assertFalse(prefs.getBoolean("loginRegistered", true));
		assertNull(prefs.getString("username", null));
		assertNull(prefs.getString("profile", null));
	}

	@Test
	public void anEmptyTelephoneKeepsTheQuestionDefaultAndAFailedLogoutStillLogsOutHere() throws Exception {
		SharedPreferences prefs = start(null, null);
		// The question telephone is set before piet logs in, and piet's login leaves it unchanged.
		prefs.edit().putString("questionCustomerTelephone", "030 765 43 21").commit();
		BasePortraitActivity activity = open("login", null);
		assertEquals("Ingelogd als Piet Jansen", login(activity, "piet", "welkom01"));
		assertEquals("030 765 43 21", prefs.getString("questionCustomerTelephone", null));

		BasePortraitActivity logout = open("login", null);
		AlertDialog before = latest();
		// With the server stopped, logout fails remotely but the login is still cleared on the
		// device.
		TestServer.stop();
		logout.findViewById(R.id.loginButton).performClick();
		assertEquals("Uitloggen bij de server is mislukt.\nU bent op dit toestel wel uitgelogd.", dialog(before));
		assertFalse(prefs.getBoolean("loginRegistered", true));
		// The positive button finishes the screen with RESULT_OK here too.
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(logout.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
	}

	@Test
	public void forgotPasswordOpensTheWashCardPageFor3906() throws Exception {
		start(null, null);
		BasePortraitActivity activity = open("login", null);
		// Without a company id set, the button opens a web page with ACTION_VIEW instead of a
		// dialog.
		activity.findViewById(R.id.forgotPasswordButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://waspas.cyralor.example/ForgotPassword.aspx", intent.getDataString());
	}

	@Test
	public void forgotPasswordDialogSendsTheAddressAndShowsTheAnswer() throws Exception {
		// With company 5000 the button opens an in-app dialog that asks for an email address.
		start(null, null).edit().putInt("companyId", 5000).commit();
		open("login", null).findViewById(R.id.forgotPasswordButton).performClick();
		AlertDialog forgot = latest();
		// An empty address is refused inside the dialog, which stays open.
		press(forgot, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Geen email adres opgegeven", ((android.widget.TextView) forgot.findViewById(R.id.messageTextView)).getText().toString());
		EditText email = forgot.findViewById(R.id.forgotPasswordEmail);
		email.setText("niemand@example.nl");
		press(forgot, AlertDialog.BUTTON_POSITIVE);
		// The stub server does not know this address, so the send fails and a separate dialog
		// reports it.
		assertEquals("Er kon geen email worden verzonden. Probeer het later opnieuw.", dialog(forgot));
		AlertDialog problem = latest();
		email.setText("jan@cyralor.example");
		// A known address succeeds, closes the forgot dialog, and the server records a password
		// reset for "jan".
		press(forgot, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Er is een email verzonden met een link om uw wachtwoord opnieuw in te stellen.", dialog(problem));
		assertFalse(forgot.isShowing());
		assertEquals("jan", server.stored("passwordReset").getJSONObject(0).getString("username"));
	}
}
