/*
 * Asks the server to convert the account to a wash card with the entered card number and password,
 * then logs in with those credentials. onSaveData checks that both fields are filled and posts a
 * convert request. On a status of "ok" it clears the current login, posts a fresh login with the
 * same credentials and shows a success dialog. The dialog is dismissed right after that post, so
 * the login answer is handled through the application context and reported by toast. Any other
 * reply leaves the dialog open and shows an error.
 */
package nl.jalsatia.social.custom.totalwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashConvertDialogFragment extends DialogFragmentBase {
	private EditText usernameEditText;
	private EditText passwordEditText;
	private TextView messageText;

	public TotalWashConvertDialogFragment() {
		super(R.layout.dialog_total_wash_convert, "Waspas", "Opslaan");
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

		// Checked after the password, so when both fields are empty the message reads "Geen
		// pasnummer opgegeven"; either failure still blocks the request.
		if (username == null || username.length() == 0) {
			messageText.setText("Geen pasnummer opgegeven");
			isValid = false;
		}

		if (isValid) {
			// Try to convert first
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("action", "convert");
				jsonRequest.put("card", username);
				jsonRequest.put("password", password);

				// The body is the JSON built above with action "convert", and its reply decides
				// everything below.
				new PostAsyncWithResponseTask("servlet/api/totalwash",
				        new RequestDataHandler() {
					        @Override
					        public void update(Object data) {
						        try {
							        JSONObject jsonData = null;
							        jsonData = (JSONObject) data;
							        // Three outcomes: no reply or no "status" gives an inline
							        // error, "ok" converts and logs in, and any other status opens
							        // a problem dialog.
							        if (jsonData != null
							                && jsonData.has("status")) {
								        if ("ok".equals(jsonData
								                .optString("status"))) {
									        // Success

										// Log out current account
										AccountHelper.clearLogin(getActivity());

										// Now just log in with the new account. Its answer comes after this dialog
										// has closed, so it is stored through the application context.
								        	final Context context = getActivity().getApplicationContext();
								        	// Uses the same card number and password that were
								        	// just converted, after clearLogin above has removed
								        	// the previous account.
								        	JSONObject jsonRequest = AccountHelper.createLoginJson(getActivity(), true, username, password);
								        	new PostAsyncWithResponseTask("servlet/api/user",
								        			new RequestDataHandler() {
									        @Override
									        public void update(Object data) {
										        JSONObject jsonData = null;
										        try {
											        jsonData = (JSONObject) data;
											        // Success needs a status of exactly "ok". Otherwise
											        // only the "USERNAME_OR_PASSWORD_INVALID" error code
											        // gets the wrong-credentials text, and any other
											        // reply gets the retry text.
											        if (jsonData != null
											                && jsonData
											                        .has("status")
											                && "ok".equals(jsonData
											                        .getString("status"))) {
												        // Handle the successful login
														AccountHelper.handleLogin(context, jsonData, username, password);
											        } else {
												        // Not correct. This dialog has closed by now, so the
												        // message shows as a toast.
												        String msg = (jsonData != null
														        && jsonData
														                .has("error") && "USERNAME_OR_PASSWORD_INVALID"
														        .equals(jsonData
														                .getString("error"))) ? "Inloggen mislukt:\nPasnummer of wachtwoord onjuist."
														        : "Inloggen mislukt.\nProbeer het nog een keer.";
												        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
											        }
										        } catch (JSONException e) {
											        L.e(e);
										        }
									        }

								        }, getActivity().getApplicationContext(),
										 true, false).execute(jsonRequest);

											// Success message
											String title = "Geactiveerd";
											// This success dialog is shown as soon as the login
											// request is sent, before its answer, so it appears
											// even if that login later fails.
											String message = "Uw spaarpunten zijn overgezet naar uw waspas. U kunt voortaan inloggen op de app met uw waspas gegevens.";
											MessageDialogFragment msgFragment = new MessageDialogFragment(
											        title, message);
											msgFragment.show(
											        getFragmentManager(),
											        "REQUEST_SUCCES");
						        		
						        		// The only place this dialog closes itself, since every
						        		// path of onSaveData returns false.
						        		getDialog().dismiss();
								        } else {
											new MessageDialogFragment("PROBLEEM", "Kon niet inloggen met deze waspas gegevens")
													.show(getFragmentManager(),
														"REQUEST_MESSAGE");
								        }
							        } else {
								        // Not correct
								        messageText
								                .setText("Pasnummer of wachtwoord onjuist");
							        }
						        } catch (Exception e) {
							        // Catches any exception, including a failed cast of the reply,
							        // so a bad answer is only logged.
							        L.e(e);
						        }
					        }
				        }, getActivity(), true, true).execute(jsonRequest);
			} catch (JSONException e) {
				L.e(e);
			}
		}

		return false;
	}
}
