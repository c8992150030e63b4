/*
 * Tests the loyalty screen opened from the home screen. Points are redeemed through a dialog that
 * checks amount and employee code against the stub server and then lowers the shown total. The
 * warning line depends on Bluetooth. Without an account, redeeming is refused. The Screens helpers
 * start the app with or without a user and read texts and dialogs.
 */
package nl.jalsatia.social.loyalty;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The home screen's loyalty button opens the screen; returns it once the points show. */
	private static BasePortraitActivity openFromHome() {
		// The loyalty screen is reached through the home screen's right button in row 1. The wait
		// ends once the points text has arrived.
		MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.textViewRightRow1).performClick();
		BasePortraitActivity loyalty = start(started(home, "loyalty"));
		TestServer.waitFor(() -> text(loyalty, R.id.textViewAmount).length() > 0);
		return loyalty;
	}

	private static String redeem(AlertDialog dialog, String amount, String code) {
		((EditText) dialog.findViewById(R.id.editTextAmount)).setText(amount);
		((EditText) dialog.findViewById(R.id.editTextEmployeeCode)).setText(code);
		// The latest dialog is taken before pressing, so a dialog raised by this press can be told
		// apart from it.
		AlertDialog before = latest();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		String status = ((TextView) dialog.findViewById(R.id.textViewStatus)).getText().toString();
		// An error the dialog shows in its own status field wins. Otherwise the outcome is a new
		// alert dialog.
		return status.length() > 0 ? status : dialog(before);
	}

	@Test
	public void redeemIsPostedAndLowersThePointsAsTheServerSays() throws Exception {
		start("jan", "geheim");
		// Permissions, an enabled adapter and BLE support are all set before opening, so the
		// screen sees Bluetooth as usable.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BasePortraitActivity loyalty = openFromHome();
		// The server starts jan at 120 points.
		assertEquals("U heeft 120 punten", text(loyalty, R.id.textViewAmount));
		loyalty.findViewById(R.id.buttonExchange).performClick();
		AlertDialog dialog = latest();
		// 0 is not a valid amount, code 1111 is unknown, and 500 is more than the 120 held. Only
		// 20 with code 4321 goes through.
		assertEquals("Ongeldig aantal punten", redeem(dialog, "0", "4321"));
		assertEquals("Code niet bekend", redeem(dialog, "20", "1111"));
		assertEquals("Niet voldoende punten", redeem(dialog, "500", "4321"));
		assertEquals("U heeft 20 punten verzilverd.", redeem(dialog, "20", "4321"));
		// The total follows the server's answer: 120 − 20 = 100.
		TestServer.waitFor(() -> text(loyalty, R.id.textViewAmount).equals("U heeft 100 punten"));
		assertEquals(100, state().getJSONObject("loyalty").getJSONObject("jan").getInt("amount"));
		assertTrue(text(loyalty, R.id.textViewLastRedeem).startsWith("Verzilverd: 20 punten op "));
	}

	@Test
	public void warnsWhenBluetoothIsOffAndRedeemNeedsAnAccount() throws Exception {
		// No user and no Bluetooth permission, so the warning shows in red.
		start(null, null);
		BasePortraitActivity loyalty = openFromHome();
		TextView warning = loyalty.findViewById(R.id.textViewLastRedeem);
		assertEquals("U kunt niet automatisch sparen, \nbluetooth is uitgeschakeld", warning.getText().toString());
		assertEquals(Color.RED, warning.getCurrentTextColor());
		// Bluetooth on: never redeemed, so the line goes empty
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Pause and resume make the screen check Bluetooth again.
		controller.pause().resume();
		TestServer.waitFor(() -> warning.getText().length() == 0);
		loyalty.findViewById(R.id.buttonExchange).performClick();
		// Without an account, the exchange button raises a dialog and not the redeem form.
		assertEquals("Het is niet mogelijk om te verzilveren.\nGraag eerst registreren onder de knop account.", dialog(null));
	}
}
