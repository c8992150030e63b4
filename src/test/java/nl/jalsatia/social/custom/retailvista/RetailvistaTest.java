/*
 * Checks the loyalty-card barcode and receipt screens of branches 101 and 102 through the Screens
 * helpers. scan reads the barcode view's bitmap and decodes it with ZXing, so the assertions cover
 * what a scanner would read, not only the printed number. date formats server timestamps in the
 * way the rows are expected to show them. Each test launches its own branch and logs in, and
 * tearDown stops the server.
 */
package nl.jalsatia.social.custom.retailvista;

import static org.junit.Assert.assertEquals;
import static nl.cyralor.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetailvistaTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	static Result scan(Activity barcode) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) barcode.findViewById(R.id.barcodeImageView)).getDrawable()).getBitmap();
		// getPixels copies ARGB ints row by row with a stride equal to the width.
		// RGBLuminanceSource turns them into luminance and HybridBinarizer into black and white,
		// before MultiFormatReader tries the formats it supports.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
	}

	static String date(long ms) {
		// Uses the default locale, so the expected month names follow the same locale as the
		// screens.
		return new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(new Date(ms));
	}

	@Test
	public void barcodeShowsTheCardNumberInTheBranchFormat() throws Exception {
		launch(101);
		login("jan", "geheim");
		Activity itf = open("barcode", null);
		assertEquals("20000123", text(itf, R.id.textViewBarcode));
		// Branch 101 encodes card number 20000123 as ITF; scan is called twice, once for the text
		// and once for the format.
		assertEquals("20000123 ITF", scan(itf).getText() + " " + scan(itf).getBarcodeFormat());
		// Once an externalId is stored, the barcode encodes that instead, padded to ten digits:
		// 123456789 becomes 0123456789.
		PreferenceManager.getDefaultSharedPreferences(itf).edit().putString("externalId", "123456789").commit();
		assertEquals("0123456789", scan(open("barcode", null)).getText());
	}

	@Test
	public void barcodeOfTheSecondBranchIsCode128AndNeedsACardNumber() throws Exception {
		launch(102);
		login("piet", "welkom01");
		// piet has no card number, so branch 102 shows this text instead.
		assertEquals("Pasnummer niet bekend", text(open("barcode", null), R.id.textViewBarcode));
		login("jan", "geheim");
		Result code128 = scan(open("barcode", null));
		assertEquals("20000123 CODE_128", code128.getText() + " " + code128.getBarcodeFormat());
	}

	@Test
	public void receiptListOpensOneReceipt() throws Exception {
		launch(101);
		login("jan", "geheim");
		Activity list = open("receiptList", null);
		// Receipts arrive in the background, so the wait lasts until both are in the adapter.
		TestServer.waitFor(() -> list(list).getAdapter().getCount() == 2);
		// The newer receipt (1718031900000) is listed before the older one (1717409700000).
		assertEquals(date(1718031900000L) + "|€ 19.95|\n" + date(1717409700000L) + "|€ 104.00|\n", rows(list(list)));
		ListView listView = list(list);
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The tapped row starts an activity carrying a screen name and a receipt id; opening those
		// directly shows that receipt.
		Activity receipt = open(intent.getStringExtra("activity"), intent.getStringExtra("id"));
		TestServer.waitFor(() -> list(receipt).getAdapter().getCount() == 4);
		// The four rows are the date header, one article, a discount and the total, where 24.95
		// minus 5.00 gives 19.95.
		assertEquals(date(1718031900000L) + "|\n1|Ruitenwisser set|€ 24.95|\n|Korting|€ -5.00|\nTotaal|€ 19.95|\n", rows(list(receipt)));
	}
}
