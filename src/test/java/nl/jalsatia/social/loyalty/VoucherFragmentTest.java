/*
 * Tests the voucher screens against jan's vouchers on the stub server. The list opens a voucher,
 * whose redeem asks for confirmation and then shows a barcode and marks the voucher used. The add
 * screen activates a known code. Without a login, the home button asks the user to log in first.
 */
package nl.jalsatia.social.loyalty;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;

@RunWith(RobolectricTestRunner.class)
public class VoucherFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void listOpensAVoucherWhoseRedeemShowsTheBarcode() throws Exception {
		start("jan", "geheim");
		Activity list = open("voucherlist", null);
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		// The stub holds two vouchers for jan, and the wait ends once both are listed.
		TestServer.waitFor(() -> rows.getAdapter().getCount() == 2);
		// The first row opens its voucher screen, which is started from the intent the list fired.
		shadowOf(rows).performItemClick(0);
		Activity voucher = start(shadowOf(list).getNextStartedActivity());
		TestServer.waitFor(() -> text(voucher, R.id.textViewTitle).length() > 0);
		assertEquals("Gratis koffie", text(voucher, R.id.textViewTitle));
		assertTrue(text(voucher, R.id.textViewExpiration).startsWith("Verloopt over "));
		voucher.findViewById(R.id.buttonRedeem).performClick();
		assertEquals("Weet je zeker dat je nu wilt inwisselen? De coupon komt dan na 15 minuten te vervallen.", dialog(null));
		// "Niet nu" redeems nothing
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		// settle lets any request finish before the server state is checked for an actionDate.
		settle();
		assertFalse(state().getJSONObject("userVouchers").getJSONArray("jan").getJSONObject(0).has("actionDate"));
		// This dialog is kept so the next confirmation can be told apart from it.
		AlertDialog notNow = latest();
		voucher.findViewById(R.id.buttonRedeem).performClick();
		assertEquals("Weet je zeker dat je nu wilt inwisselen? De coupon komt dan na 15 minuten te vervallen.", dialog(notNow));
		// Confirming shows the barcode and stamps the voucher with an actionDate on the server.
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		TestServer.waitFor(() -> voucher.findViewById(R.id.imageViewBarcode).getVisibility() == View.VISIBLE);
		assertEquals("12345670", text(voucher, R.id.textViewBarcode));
		assertNotNull(((ImageView) voucher.findViewById(R.id.imageViewBarcode)).getDrawable());
		assertTrue(state().getJSONObject("userVouchers").getJSONArray("jan").getJSONObject(0).has("actionDate"));

		// opened again, the voucher is already in use: its barcode shows without a second redeem
		Activity again = start(voucher.getIntent());
		TestServer.waitFor(() -> again.findViewById(R.id.imageViewBarcode).getVisibility() == View.VISIBLE);
		// The redeem button is hidden on a voucher that is already in use.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.buttonRedeem).getVisibility());
	}

	@Test
	public void voucherAddActivatesAKnownCode() throws Exception {
		start("jan", "geheim");
		Activity add = open("voucheradd", null);
		EditText code = add.findViewById(R.id.editTextCode);
		// An unknown code is refused with a dialog.
		code.setText("ONBEKEND");
		add.findViewById(R.id.buttonRedeem).performClick();
		assertEquals("Code niet bekend", dialog(null));
		AlertDialog unknown = latest();
		// Lower case is used for a code the stub knows.
		code.setText("welkom10");
		add.findViewById(R.id.buttonRedeem).performClick();
		assertEquals("Inwisselen gelukt, er is een voucher toegevoegd.", dialog(unknown));
		// The activated voucher is jan's third, with id 3.
		assertEquals(3, state().getJSONObject("userVouchers").getJSONArray("jan").getJSONObject(2).getInt("id"));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// Accepting the success dialog closes the add screen.
		assertTrue(add.isFinishing());
	}

	@Test
	public void vouchersAskForALoginFirst() throws Exception {
		start(null, null);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no user, the home button for vouchers raises a login prompt.
		home.findViewById(R.id.textViewLeftRow2).performClick();
		assertEquals("Om gebruik te kunnen maken van alle functionaliteiten dient u zich eerst aan te melden.", dialog(null));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(started(home, "login"));
	}
}
