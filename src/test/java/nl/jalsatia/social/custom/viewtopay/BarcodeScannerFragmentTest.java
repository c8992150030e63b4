/*
 * Tests the barcode scanner screen by feeding its camera a synthetic preview frame holding a QR
 * code. The test grants the camera permission, opens the scanner, and fires surfaceCreated on the
 * fake surface holder so the fragment sets up its camera. show() builds an NV21 frame from the
 * encoded QR bitmap and hands it to the camera's preview callback. Plain text is expected to show
 * in a dialog, while a URL starts the in-app browser and finishes the scanner.
 */
package nl.jalsatia.social.custom.viewtopay;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import nl.jalsatia.social.R;
import nl.jalsatia.social.fragments.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerFragmentTest {
	private Activity scanner;
	private BarcodeScannerFragment fragment;

	/** The camera shows a QR code: a preview frame in NV21, whose luminance comes first. */
	private void show(String code) throws Exception {
		// Reads the fragment's private camera field, which exists only after surfaceCreated has
		// run.
		Camera camera = ReflectionHelpers.getField(fragment, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR code is encoded at exactly the preview size, so every frame pixel maps to one
		// matrix cell.
		BitMatrix qr = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds a full-size luminance plane followed by a half-size chroma plane, e.g.
		// 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so only the luminance written below carries the image.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luminance 0 and light ones 255, giving the decoder maximum
				// contrast.
				frame[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void scansAPaymentLinkOrShowsTheCode() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		scanner = open("scanner", null);
		fragment = (BarcodeScannerFragment) scanner.getFragmentManager().findFragmentById(R.id.mainContent);
		SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);
		// Robolectric never creates the surface by itself, so each registered callback is told it
		// was created.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		show("BON-3906-42");
		assertTrue(shown("BON-3906-42"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		show("https://pay.cyralor.example/bon/42");
		Intent browser = shadowOf(scanner).getNextStartedActivity();
		assertEquals(BrowserFragment.class.getName(), browser.getStringExtra("class"));
		assertEquals("https://pay.cyralor.example/bon/42", browser.getStringExtra("id"));
		// After handing the link to the browser, the scanner closes itself.
		assertTrue(scanner.isFinishing());
	}
}
