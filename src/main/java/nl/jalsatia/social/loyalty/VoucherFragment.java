/*
 * Shows one voucher, chosen by the "id" extra of the hosting activity's intent, and lets the user
 * redeem it. Each resume loads the voucher and fills in title, description, image and a countdown
 * to expiration. Redemption runs either right away, when the server reports an actionDate, or
 * after the user confirms the redeem dialog. redeem() then asks the server to redeem, shows a
 * countdown from the returned expirationDate and draws the returned barcode with ZXing. The
 * request callbacks share voucherId and buttonRedeem.
 */
package nl.jalsatia.social.loyalty;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONObject;

public class VoucherFragment extends FragmentBase {

	private Button buttonRedeem;
	/**
	 * Stays 0 when the intent carries no "id" extra, and that 0 is then sent in both requests.
	 */
	private int voucherId;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		voucherId = getActivity().getIntent().getIntExtra("id", 0);

		final View view = inflater.inflate(R.layout.fragment_voucher, container, false);

		buttonRedeem = (Button) view.findViewById(R.id.buttonRedeem);

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();

		updateData();
	}

	private void updateData() {

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@SuppressLint("NewApi")
			@Override
			public void update(final Object result) {

				try {
					TextView textView = (TextView) getView().findViewById(R.id.textViewExpiration);
					// A null answer to the get request is shown as an expired voucher with the
					// redeem button hidden.
					if (result == null) {
						textView.setText("Helaas is deze voucher verlopen.");
						buttonRedeem.setVisibility(View.INVISIBLE);
						return;
					}
					JSONObject json = (JSONObject) result;
					// A non-null actionDate means the voucher was already redeemed, so redeem()
					// runs at once to fetch the countdown and barcode.
					if (!json.isNull("actionDate")) {
						redeem();
					} else {
						buttonRedeem.setVisibility(View.VISIBLE);
					}
					// getInt throws when actionTimeout is missing. The catch below then leaves the
					// image, title and expiration text unfilled.
					final int actionTimeout = json.getInt("actionTimeout");
					buttonRedeem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View button) {

							RedeemMessageDialogFragment messageDialog = new RedeemMessageDialogFragment();
							// The dialog receives the server's timeout, presumably in minutes, for
							// its message.
							messageDialog.minutes = actionTimeout;
							// Only its Ok button comes back through onActivityResult with
							// REQUEST_CODE_REDEEM_NOW and triggers redeem(); "Niet nu" only closes it.
							messageDialog.setTargetFragment(VoucherFragment.this, REQUEST_CODE_REDEEM_NOW);
							messageDialog.show(getActivity().getFragmentManager(), "REDEEM_NOW");
						}
					});
					final ImageView imageView = (ImageView) getView().findViewById(R.id.imageView);
					RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(final Object result) {

							imageView.setImageBitmap((Bitmap) result);
						}
					}, getActivity());
					imageTask.setRequest(json.optInt("imageId", 0), 1000);
					imageTask.execute();
					((TextView) getView().findViewById(R.id.textViewTitle)).setText(json.optString("title"));
					((TextView) getView().findViewById(R.id.textViewDescription)).setText(json.optString("description"));

					Calendar calendar = Calendar.getInstance();
					// A missing expirationDate becomes 0, the epoch, which makes seconds negative,
					// so the voucher shows as expired.
					calendar.setTimeInMillis(json.optLong("expirationDate", 0));
					@SuppressWarnings("unused")
					SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
					Calendar now = Calendar.getInstance();
					long seconds = (calendar.getTimeInMillis() - now.getTimeInMillis()) / 1000;
					if (seconds <= 0) {
						textView.setText("Helaas is deze voucher verlopen.");
						buttonRedeem.setVisibility(View.INVISIBLE);
						return;
					}
					// seconds / 60 / 60 / 24 is long division, so it already floors. For example
					// 93780 seconds gives 1 day, 7380 seconds left, 2 hours and (7380 - 7200) / 60
					// = 3 minutes.
					double days = Math.floor(seconds / 60 / 60 / 24);
					seconds = (long) (seconds - days * 60 * 60 * 24);
					double remainingSeconds = Math.floor(seconds);
					double hours = Math.floor(remainingSeconds / 60 / 60);
					double minutes = Math.floor(Math.floor(remainingSeconds - hours * 60 * 60) / 60);

					// The day part is left out when days is 0. "dag" is used for exactly one day,
					// and "minuut" only for exactly one minute. Hours always use "uur".
					textView.setText("Verloopt over " + (days > 0 ? ((int) days + (days > 1 ? " dagen, " : " dag, ")) : "") + (int) hours + " uur en " + (int) minutes
							+ (minutes == 1 ? " minuut" : " minuten"));
				} catch (Exception e) {
					// The catch also covers getView() returning null when the answer arrives after
					// the view is gone.
					L.e("VoucherFragment error");
				}
			}
		}, getActivity(), true, true, false);
		task.setRequest("servlet/api/voucher?action=get&id=" + voucherId);
		task.execute();
	}

	@SuppressWarnings("deprecation")
	private void redeem() {

		PreferenceManager.getDefaultSharedPreferences(getActivity());

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@SuppressLint("NewApi")
			@Override
			public void update(final Object result) {

				if (result != null) {
					try {
						JSONObject json = (JSONObject) result;
						// Any status other than "ok" leaves the screen exactly as updateData left
						// it.
						if (!"ok".equals(json.optString("status"))) {
							return;
						}
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(json.optLong("expirationDate", 0));
						@SuppressWarnings("unused")
						SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy H:mm", Locale.getDefault());
						TextView textView = (TextView) getView().findViewById(R.id.textViewExpiration);
						Calendar now = Calendar.getInstance();
						long seconds = (calendar.getTimeInMillis() - now.getTimeInMillis()) / 1000;
						// An expired answer shows the message but draws no barcode and leaves the
						// button as it was.
						if (seconds <= 0) {
							textView.setText("Helaas is deze voucher verlopen.");
							return;
						}
						double days = Math.floor(seconds / 60 / 60 / 24);
						seconds = (long) (seconds - days * 60 * 60 * 24);
						double remainingSeconds = Math.floor(seconds);
						double hours = Math.floor(remainingSeconds / 60 / 60);
						double minutes = Math.floor(Math.floor(remainingSeconds - hours * 60 * 60) / 60);

						textView.setText("Verloopt over " + (days > 0 ? ((int) days + (days > 1 ? " dagen, " : " dag, ")) : "") + (int) hours + " uur en " + (int) minutes
								+ (minutes == 1 ? " minuut" : " minuten"));
						String barcode = json.optString("barcode");
						String barcodeTypeString = json.optString("barcodeType");
						ImageView imageViewBarcode = (ImageView) getView().findViewById(R.id.imageViewBarcode);
						// The barcode view becomes visible even for type NONE, which draws nothing
						// into it.
						imageViewBarcode.setVisibility(View.VISIBLE);
						if (!"NONE".equals(barcodeTypeString)) {
							// Any type other than ITF, CODE_128 or NONE, including a missing one,
							// falls back to QR_CODE.
							BarcodeFormat barcodeType = BarcodeFormat.QR_CODE;
							if ("ITF".equals(barcodeTypeString)) {
								barcodeType = BarcodeFormat.ITF;
							} else if ("CODE_128".equals(barcodeTypeString)) {
								barcodeType = BarcodeFormat.CODE_128;
							} else if ("QR_CODE".equals(barcodeTypeString)) {
								barcodeType = BarcodeFormat.QR_CODE;
							}
							((TextView) getView().findViewById(R.id.textViewBarcode)).setText(barcode);
							// The barcode is requested at 350 by 200 dp converted to pixels. A
							// WriterException from encoding ends in the catch below.
							Bitmap bitmap = encodeAsBitmap(barcode, ViewHelper.scaleDPtoPixel(getActivity(), 350), ViewHelper.scaleDPtoPixel(getActivity(), 200), barcodeType);
							imageViewBarcode.setImageBitmap(bitmap);
						}
					} catch (Exception e) {
						L.e("VoucherFragment error");
					}
				}
			}
		}, getActivity(), true, true, false);
		task.setRequest("servlet/api/voucher?action=redeem&id=" + voucherId);
		task.execute();
	}

	/**
	 * Only the redeem dialog is targeted with this code, so onActivityResult needs no other
	 * branch.
	 */
	private static final int REQUEST_CODE_REDEEM_NOW = 1;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// The redeem dialog reports only its Ok button, always with RESULT_OK.
		if (requestCode == REQUEST_CODE_REDEEM_NOW) {
			redeem();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fully opaque ARGB colors for the set and unset barcode modules.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Renders a ZXing BitMatrix as an ARGB bitmap, one pixel per matrix cell. It returns null for
	 * null content or content the writer rejects with IllegalArgumentException, and the caller
	 * passes that null straight to setImageBitmap.
	 */
	private Bitmap encodeAsBitmap(final String contentsToEncode, final int imageWidth, final int imageHeight, final BarcodeFormat barcodeFormat) throws WriterException {

		if (contentsToEncode == null) {
			return null;
		}
		BitMatrix bitMatrix = null;
		try {
			MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
			bitMatrix = multiFormatWriter.encode(contentsToEncode, barcodeFormat, imageWidth, imageHeight, null);

		} catch (IllegalArgumentException iae) {
			return null;
		}
		// The matrix's own size is used, not the requested width and height, so the bitmap matches
		// whatever the writer produced.
		int w = bitMatrix.getWidth();
		int h = bitMatrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are stored row by row. With w = 700, cell (3, 2) lands at index 2 * 700 + 3 =
			// 1403.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The stride is w because each row in the array is exactly one matrix row wide.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
