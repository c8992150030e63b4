package nl.jalsatia.social.custom.retailvista;

import static org.junit.Assert.assertEquals;
import static nl.jalsatia.social.custom.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RetailvistaTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	static Result scan(Activity barcode) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) barcode.findViewById(R.id.barcodeImageView)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
	}

	static String date(long ms) {
		return new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(new Date(ms));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void barcodeShowsTheCardNumberInTheBranchFormat() throws Exception {
		start(101);
		login(server, "jan", "geheim");
		Activity itf = open("barcode", null);
		assertEquals("20000123", text(itf, R.id.textViewBarcode));
		assertEquals("20000123 ITF", scan(itf).getText() + " " + scan(itf).getBarcodeFormat());
	}

	@Test
	public void barcodeOfTheSecondBranchIsCode128AndNeedsACardNumber() throws Exception {
		start(102);
		login(server, "piet", "welkom01");
		assertEquals("Pasnummer niet bekend", text(open("barcode", null), R.id.textViewBarcode));
		login(server, "jan", "geheim");
		Result code128 = scan(open("barcode", null));
		assertEquals("20000123 CODE_128", code128.getText() + " " + code128.getBarcodeFormat());
	}

	@Test
	public void receiptListOpensOneReceipt() throws Exception {
		start(101);
		login(server, "jan", "geheim");
		Activity list = open("receiptList", null);
		TestServer.waitFor(() -> rows(list).size() == 2);
		assertEquals("[" + date(1718031900000L) + " € 19.95, " + date(1717409700000L) + " € 104.00]", rows(list).toString());
		ListView listView = list(list.getWindow().getDecorView());
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		Activity receipt = open(intent.getStringExtra("activity"), intent.getStringExtra("id"));
		TestServer.waitFor(() -> rows(receipt).size() == 4);
		assertEquals("[" + date(1718031900000L) + ", 1 Ruitenwisser set € 24.95, Korting € -5.00, Totaal € 19.95]", rows(receipt).toString());
	}
}
