/*
 * Lets the user type a voucher code and ask the server to activate it, then reports the outcome in
 * a dialog. The click handler set up in onCreateView calls redeem(), which sends the encoded code
 * and answers in its callback. A success dialog is targeted at this fragment, so its result comes
 * back through onActivityResult, which closes the hosting activity. The background and layout
 * styling is reapplied on create, on resume and whenever a branch is selected.
 */
package nl.jalsatia.social.loyalty;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONObject;

public class VoucherAddFragment extends FragmentBase {

	private EditText editTextCode;
	private Button buttonRedeem;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_voucher_add, container, false);

		editTextCode = (EditText) view.findViewById(R.id.editTextCode);
		buttonRedeem = (Button) view.findViewById(R.id.buttonRedeem);

		buttonRedeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {

				redeem();
			}
		});

		// Styles only the root here; updateTheme repeats this and also styles the inner layout on
		// each resume.
		ThemeHelper.styleBackground(getActivity(), view);
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		updateTheme();
	}

	@Override
	public void onBranchSelected(final JSONObject data) {

		updateTheme();
	}

	private void updateTheme() {

		// onBranchSelected can arrive before the view exists or after it is gone, when getView()
		// is null, so styling is skipped then.
		if (getView() != null) {
			ThemeHelper.styleBackground(getActivity(), getView());
			for (int id : new int[] { R.id.voucherAddLayout }) {
				View view = getView().findViewById(id);
				if (view != null) {
					ThemeHelper.styleItem(view);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void redeem() {

		PreferenceManager.getDefaultSharedPreferences(getActivity());

		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@SuppressLint("NewApi")
			@Override
			public void update(final Object result) {

				// A null result shows no dialog at all, so the user stays on the form.
				if (result != null) {
					try {
						JSONObject json = (JSONObject) result;
						if ("ok".equals(json.optString("status"))) {

							MessageDialogFragment messageDialog = new MessageDialogFragment("Gelukt", "Inwisselen gelukt, er is een voucher toegevoegd.");
							// The target and request code make a result that the dialog reports
							// arrive in onActivityResult, which then finishes the activity.
							messageDialog.setTargetFragment(VoucherAddFragment.this, REQUEST_CODE_VOUCHER_ADD);
							messageDialog.show(getFragmentManager(), "ERROR_MESSAGE");
						} else {

							// A missing "error" gives an empty key, so the message reads
							// "Onbekende fout: "; only INVALID_CODE gets its own text.
							String errorKey = json.optString("error");
							String errorMessage = "Onbekende fout: " + errorKey;
							if ("INVALID_CODE".equals(errorKey)) {
								errorMessage = "Code niet bekend";
							}
							new MessageDialogFragment("Niet gelukt", errorMessage).show(getFragmentManager(), "ERROR_MESSAGE");
						}
					} catch (Exception e) {
						L.e("VoucherFragment error");
					}
				}
			}
		}, getActivity(), true, true, false);
		// Uri.encode escapes the typed code so characters such as space or & cannot break the
		// query; "A B&C" is sent as "A%20B%26C".
		task.setRequest("servlet/api/voucher?action=activate&code=" + Uri.encode(editTextCode.getText().toString()));
		task.execute();
	}

	private static final int REQUEST_CODE_VOUCHER_ADD = 1;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only the success dialog uses this request code, so any result for it ends the screen.
		if (requestCode == REQUEST_CODE_VOUCHER_ADD) {
			getActivity().finish();
		}
	}

}
