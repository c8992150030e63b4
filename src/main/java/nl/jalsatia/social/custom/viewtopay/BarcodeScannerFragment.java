/*
 * Scans QR codes and barcodes from a full-screen camera preview that has a hint bar along the
 * bottom. The camera opens on resume once permission is granted and is released on pause. The
 * preview starts only when the camera is open and the surface exists, and whichever of the two
 * comes second starts it. Each preview frame goes to zxing. The first frame that decodes releases
 * the camera: a web address then opens the browser screen and closes this activity, and any other
 * text shows in a dialog whose button reopens the camera.
 */
package nl.jalsatia.social.custom.viewtopay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;

/**
 * The ViewToPay scanner: the camera preview is searched for a QR code or barcode. A scanned web
 * address (the payment page) opens in the browser screen; any other code is shown.
 */
public class BarcodeScannerFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Request code that onRequestPermissionsResult checks to recognise the camera request.
	 */
	private static final int REQUEST_CAMERA = 1;

	private SurfaceView surfaceView;
	private TextView textView;
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera starts the preview only while
	 * it is true, and otherwise surfaceCreated starts it later.
	 */
	private boolean surfaceReady = false;
	/**
	 * One reader serves every frame; onPreviewFrame resets it after each attempt, whether or not
	 * that attempt decoded.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());

		surfaceView = new SurfaceView(getActivity());
		surfaceView.getHolder().addCallback(this);
		layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int padding = ViewHelper.scaleDPtoPixel(getActivity(), 10);
		textView = new TextView(getActivity());
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0x99000000);
		textView.setText("Houd de code voor de camera");
		layout.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA) {
			// An empty result array counts as a denial, just like an explicit refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				textView.setText("Zonder toegang tot de camera kan er niet gescand worden");
			}
		}
	}

	@Override
	public void onPause() {
		// The camera is released before the fragment pauses; onResume opens it again.
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		// Keeps a second call, from onResume, the permission result or the rescan button, from
		// opening another camera while one is held.
		if (camera == null) {
			try {
				// Camera.open() takes the first back-facing camera and returns null when there is
				// none; a camera that is in use throws instead, which is logged here and then also
				// ends in the "no camera" text.
				camera = Camera.open();
			} catch (RuntimeException e) {
				L.e("BarcodeScannerFragment.openCamera", e);
			}
		}
		if (camera == null) {
			textView.setText("Geen camera gevonden");
		} else if (surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			L.e("BarcodeScannerFragment.startPreview", e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so that no further frames arrive for a camera that is
			// being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Preview frames are NV21, whose first width × height bytes are the luminance that zxing
	 * reads. A frame without a code is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The crop is the whole frame: offsets 0,0, the full preview width and height, and not
			// mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// Releasing the camera before acting stops further frames, so a code is handled only
			// once; the dialog's rescan button opens the camera again.
			releaseCamera();
			onCodeScanned(result.getText());
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Runs after both a hit and a miss, so the next frame starts from a clean reader.
			reader.reset();
		}
	}

	private void onCodeScanned(String code) {
		if (code.startsWith("http://") || code.startsWith("https://")) {
			FragmentHelper.startActivity(BrowserFragment.class, getActivity(), code);
			getActivity().finish();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Gescande code")
					.setMessage(code)
					.setPositiveButton("Opnieuw scannen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// If the surface still exists, openCamera also restarts the preview.
							openCamera();
						}
					})
					.setCancelable(false)
					.show();
		}
	}
}
