/*
 * Shows the user's card number from the default shared preferences as text and as a barcode image.
 * The barcode format comes from the branch setting: ITF by default or CODE_128. ITF numbers are
 * zero-padded first. encodeAsBitmap draws ZXing's bit matrix into a black-and-white bitmap.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;

public class BarcodeFragment extends Fragment {

	/**
	 * Opaque ARGB colours for set and unset matrix cells.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private ImageView barcodeImageView;
	private TextView barcodeTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.barcode_fragment_layout, container, false);
		try {
			barcodeTextView = (TextView) view.findViewById(R.id.textViewBarcode);
			barcodeImageView = (ImageView) view.findViewById(R.id.barcodeImageView);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String externalId = settings.getString("externalId", null);
			
			// Without an externalId (none stored, or stored empty by the login) no barcode is
			// drawn, only the text.
			if (externalId != null && externalId.length() > 0) {
				BarcodeFormat format = BarcodeFormat.ITF;
				// Any name other than "ITF" or "CODE_128" keeps the ITF format but skips the
				// padding below.
				String barcodeFormatName = BranchManager.getInstance().getBranchInfoString("barcodeFormat", "ITF");
				if ("ITF".equals(barcodeFormatName)) {
					format = BarcodeFormat.ITF;
					// Left-pads with zeros to at least 8 characters and to an even length, which ITF
					// needs: "1234" becomes "00001234" and "123456789" becomes "0123456789".
					while (externalId.length() < 8 || externalId.length() % 2 != 0) {
						externalId = "0" + externalId;
					}
				} else if ("CODE_128".equals(barcodeFormatName)) {
					format = BarcodeFormat.CODE_128;
				}
				// The text shows the padded number, so it matches what the barcode encodes.
				barcodeTextView.setText(externalId);
				// The target size is 250 by 100 dp, converted to pixels for the current screen.
				Bitmap bitmap = encodeAsBitmap(externalId, ViewHelper.scaleDPtoPixel(getActivity(), 250), ViewHelper.scaleDPtoPixel(getActivity(), 100), format);
				barcodeImageView.setImageBitmap(bitmap);
			} else {
				barcodeTextView.setText("Pasnummer niet bekend");
			}

		} catch (WriterException e) {
			L.e("BarcodeFragment", e);
		}
		return view;
	}

	@Override
	public void onResume() {
		// Restyles the background each time the fragment resumes.
		ThemeHelper.styleBackground(getActivity(), getView());
		super.onResume();
	}

	/**
	 * Returns null for null input, or when ZXing rejects the content with an
	 * IllegalArgumentException; the image view then gets a null bitmap and shows nothing.
	 */
	private Bitmap encodeAsBitmap(String str, int width, int height, BarcodeFormat format) throws WriterException {
		if (str == null) {
			return null;
		}
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(str, format, width, height, null);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		// The bitmap takes the matrix's own size rather than the requested width and height.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				// Pixels are laid out row by row, so cell (x, y) lands at index y * w + x.
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

}
