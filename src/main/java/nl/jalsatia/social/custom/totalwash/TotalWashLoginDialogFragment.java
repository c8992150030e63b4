/*
 * Logs in with a wash card number and password taken from the dialog's fields. onSaveData
 * validates both fields, builds the login JSON through AccountHelper and posts it. On a status of
 * "ok" the reply handler stores the login and dismisses the dialog; otherwise it writes a failure
 * message into the dialog. onSaveData itself always returns false, so the dialog stays open until
 * that reply.
 */
package nl.jalsatia.social.custom.totalwash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashLoginDialogFragment extends DialogFragmentBase {
	private EditText usernameEditText;
	private EditText passwordEditText;
	private TextView messageText;

	public TotalWashLoginDialogFragment() {
		super(R.layout.dialog_total_wash_login, "Waspas", "Opslaan");
	}

	@Override
	protected void onLoadData() {};

	@Override
	protected void onDeleteData() {};

	@Override
	protected boolean onSaveData() {
		SharedPreferences preferences = PreferenceManager
		        .getDefaultSharedPreferences(getActivity());
		usernameEditText = (EditText) getDialog().findViewById(
		        R.id.usernameEditText);
		passwordEditText = (EditText) getDialog().findViewById(
		        R.id.passwordEditText);
		messageText = (TextView) getDialog().findViewById(
		        R.id.messageTextView);

		final String username = usernameEditText.getText() + "";
		final String password = passwordEditText.getText() + "";

		boolean isValid = true;

		if (password == null || password.length() == 0) {
			messageText.setText("Geen wachtwoord opgegeven");
			isValid = false;
		}

		// Checked last, so with both fields empty the card-number message is the one shown.
		if (username == null || username.length() == 0) {
			messageText.setText("Geen pasnummer opgegeven");
			isValid = false;
		}

		if (isValid) {
			// Try to login first
			try {
				// Any exception while building or sending the request is caught below and only
				// logged, leaving the dialog open with no message.
				JSONObject jsonRequest =
						AccountHelper.createLoginJson(getActivity(), true, username, password);

				// The task gets the application context, while the handler still reads
				// getActivity() for its null check and for handleLogin.
				new PostAsyncWithResponseTask("servlet/api/user",
				        new RequestDataHandler() {
					        @Override
					        public void update(Object data) {
						        // Closed with Annuleren before the answer came: the login is dropped.
						        if (getActivity() == null) {
							        return;
						        }
						        JSONObject jsonData = (JSONObject) data;
						        try {
							        // Success needs a status of exactly "ok"; a null reply or a
							        // missing status falls through to the failure text.
							        if (jsonData != null
							                && jsonData.has("status")
							                && "ok".equals(jsonData
							                        .getString("status"))) {
								        // Login was successful
										AccountHelper.handleLogin(getActivity(), jsonData, username, password);

											// Dismiss
											getDialog().dismiss();
							        } else {
								        // Not correct
								        String msg = (jsonData != null
										        && jsonData.has("error") && "USERNAME_OR_PASSWORD_INVALID"
										        .equals(jsonData
										                .getString("error"))) ? "Inloggen mislukt:\nPasnummer of wachtwoord onjuist."
										        : "Inloggen mislukt.\nProbeer het nog een keer.";
								        // Only the "USERNAME_OR_PASSWORD_INVALID" code gives the
								        // wrong-credentials text; any other failure asks the user
								        // to try again.
								        messageText.setText(msg);
							        }
						        } catch (JSONException e) {
							        L.e(e);
						        }
					        }

				        }, getActivity().getApplicationContext(), true, false).execute(jsonRequest);
			} catch (Exception e) {
				L.e(e);
			}
		}

		return false;
	}
}
