/*
 * Robolectric tests of the account screen, opened with open("account", null) after start sets up
 * the login state; state() returns what the stub server holds. register fills every field of a new
 * account, presses menu item 1 and returns the message of the dialog that follows. The tests cover
 * local form checks, server and offline failures, editing an existing account while its load is
 * held back, attaching a photo from the camera or a gallery with profile items, and the question
 * asked when the user leaves.
 */
package nl.jalsatia.social.fragments.login;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import org.robolectric.RobolectricTestRunner;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Sets the text and then marks the field as focused, the way a tap on it would.
	 */
	private static void type(Activity activity, int id, String text) {
		EditText edit = activity.findViewById(id);
		edit.setText(text);
		// as a tap on the field would: the form hides the keyboard of the focused field
		shadowOf(activity).setCurrentFocus(edit);
	}

	/** Fills the form of a new account and presses "Verstuur"; returns the dialog's message. */
	private static String register(BasePortraitActivity activity, String firstname, String username, String password) {
		type(activity, R.id.firstnameEditText, firstname);
		type(activity, R.id.lastnameEditText, "Smit");
		type(activity, R.id.emailEditText, username + "@example.nl");
		type(activity, R.id.passwordEditText, password);
		type(activity, R.id.usernameEditText, username);
		// The dialog shown before sending is handed to dialog, so the message read comes from the
		// dialog this send opens.
		AlertDialog before = latest();
		// Menu item 1 is the send action.
		shadowOf(activity).clickMenuItem(1);
		return dialog(before);
	}

	@Test
	public void formIsCheckedBeforeSendingAndServerErrorsAreShown() throws Exception {
		start(null, null);
		BasePortraitActivity activity = open("account", null);
		// Each of these three forms fails a different local check; a first name of a single space
		// counts as not filled in.
		assertEquals("Voornaam niet ingevuld.", register(activity, " ", "kees", "kees123"));
		assertEquals("Gebruikersnaam mag geen spaties bevatten.", register(activity, "Kees", "kees smit", "kees123"));
		assertEquals("Wachtwoord niet ingevuld of te kort.", register(activity, "Kees", "kees", "kees"));
		// None of the three refused forms reached the server, since it holds no user "kees".
		assertFalse(state().getJSONObject("users").has("kees"));
		// "jan" already exists on the stub server, whose error text follows the "Registratie
		// mislukt:" line.
		assertEquals("Registratie mislukt:\nGebruikersnaam bestaat al.", register(activity, "Kees", "jan", "kees123"));
		TestServer.stop();
		// With the server stopped, a valid form gets the generic retry message instead.
		assertEquals("Registratie mislukt.\nProbeer het later nog een keer.", register(activity, "Kees", "kees", "kees123"));
	}

	@Test
	public void editLoadsTheAccountAndUpdatesIt() throws Exception {
		start("jan", "geheim");
		login("jan", "geheim");
		// sent before the account came, with no field focused: the changes go with the profile stored at login
		CountDownLatch held = new CountDownLatch(1);
		// The latch holds the first task on AsyncTask's serial executor, so the account load
		// queued after it cannot run until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		BasePortraitActivity activity = open("account", null);
		((EditText) activity.findViewById(R.id.firstnameEditText)).setText("Jan");
		((EditText) activity.findViewById(R.id.lastnameEditText)).setText("de Vries");
		((EditText) activity.findViewById(R.id.emailEditText)).setText("jan@cyralor.example");
		((EditText) activity.findViewById(R.id.cityEditText)).setText("Zeist");
		// The send goes out while the form was filled by hand and no field has focus.
		shadowOf(activity).clickMenuItem(1);
		// Releases the executor, letting the held-back account load run.
		held.countDown();
		assertEquals("Gegevens aangepast", dialog(null));
		assertEquals("Zeist", state().getJSONObject("users").getJSONObject("jan").getString("city"));
		// The two profile items stored at login are still on the server after the early send.
		assertEquals(2, state().getJSONObject("users").getJSONObject("jan").getJSONArray("items").length());
		// This dialog is kept so the second send's dialog can be told apart from it.
		AlertDialog first = latest();
		// Waits for the account load to fill the form.
		TestServer.waitFor(() -> text(activity, R.id.firstnameEditText).length() > 0);
		assertEquals("Jan", text(activity, R.id.firstnameEditText));
		// For an existing account the username, external id and profile-items controls are hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.usernameEditText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.externalIdEditText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.profileItemsButton).getVisibility());
		// This time the field is focused through type before sending.
		type(activity, R.id.cityEditText, "Baarn");
		shadowOf(activity).clickMenuItem(1);
		assertEquals("Gegevens aangepast", dialog(first));
		assertEquals("Baarn", state().getJSONObject("users").getJSONObject("jan").getString("city"));
	}

	@Test
	public void registerSendsPhotoAndProfileItemsWhereTheCompanyShowsThemAndLogsIn() throws Exception {
		SharedPreferences prefs = start(null, null);
		// Company 3891 is stored before the screen opens, so it shows the "Dieren" profile items
		// and the photo layout.
		prefs.edit().putInt("companyId", 3891).commit();
		BasePortraitActivity activity = open("account", null);
		assertEquals("Dieren", text(activity, R.id.profileItemsTextView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fotoLayout).getVisibility());
		activity.findViewById(R.id.fotoButton).performClick();
		// Chooser entry 0 starts the camera with ACTION_IMAGE_CAPTURE.
		shadowOf(latest()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera hands back an 8x8 bitmap in the "data" extra.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// a gallery whose provider gives no file path: the photo is read from its content
		Uri picked = Uri.parse("content://media/external/images/media/5");
		// A 5x7 PNG is served for the picked content URI.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		activity.findViewById(R.id.fotoButton).performClick();
		// Chooser entry 1 starts the gallery, whose result carries only the content URI.
		shadowOf(latest()).clickOnItem(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		// A width of 5 shows the gallery photo replaced the 8x8 camera photo.
		assertEquals(5, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.fotoImageView)).getDrawable()).getBitmap().getWidth());
		activity.findViewById(R.id.profileItemsButton).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		JSONArray items = new JSONArray().put(new JSONObject().put("name", "Bello").put("choose", "hond"));
		// The profile-item list returns its items as a JSON string in the "result" extra.
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("result", items.toString()));
		// Registering logs the new user in; the name combines the first name with the last name
		// "Smit" that register always fills in.
		assertEquals("Ingelogd als Kees Smit", register(activity, "Kees", "kees", "kees123"));
		JSONObject kees = state().getJSONObject("users").getJSONObject("kees");
		// imageId on the stored user shows the photo was sent along.
		assertTrue(kees.has("imageId"));
		assertEquals("hond", kees.getJSONArray("items").getJSONObject(0).getString("choose"));
		assertTrue(prefs.getBoolean("loginRegistered", false));
		assertEquals("kees", new JSONObject(prefs.getString("profile", null)).getString("username"));
		// The positive button of the login dialog finishes the screen.
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingAsksFirst() throws Exception {
		start(null, null);
		BasePortraitActivity activity = open("account", null);
		// Back on an unsaved form asks the question instead of finishing.
		activity.onBackPressed();
		assertEquals("Gegevens zijn nog niet opgeslagen. Wilt u deze nu opslaan?", dialog(null));
		assertFalse(activity.isFinishing());
		// The neutral button finishes the screen.
		press(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}
}
