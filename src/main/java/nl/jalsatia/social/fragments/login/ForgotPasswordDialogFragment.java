/*
 * Shows a dialog that asks for an email address and posts a password-reset request. On the
 * positive button, onSaveData looks up the two views, rejects an empty address with an inline
 * message, and otherwise sends {action: changePassword, email, companyid} to servlet/api/user on a
 * background task. The response decides the outcome, and the dialog closes only when the server
 * answers with status ok.
 */
package nl.jalsatia.social.fragments.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordDialogFragment extends DialogFragmentBase {

	private EditText emailEditText;
    private TextView messageText;

	public ForgotPasswordDialogFragment() {
		
		super(R.layout.forgot_password_dialog_message, "Wachtwoord wijzigen", "Verstuur");
		
		setNegativeButtonText("Annuleer");
		setHasCancel(true);
	}
	
	@Override
	protected boolean onSaveData() {
		SharedPreferences preferencesOptions = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Views are looked up on each call rather than once, so this needs the dialog to be
		// showing with the forgot_password_dialog_message layout.
		emailEditText = (EditText) getDialog().findViewById(R.id.forgotPasswordEmail);
        messageText = (TextView) getDialog().findViewById(R.id.messageTextView);

		String email = emailEditText.getText() + "";
		
		boolean validationSucceeded = true;
		// Only an empty field is rejected. The address format is not checked here.
		if (email == null || email.length() == 0) {
			messageText.setText("Geen email adres opgegeven");
			validationSucceeded = false;
		}
		
		if (validationSucceeded) {
			
			try {
				JSONObject sendObject = new JSONObject();
				sendObject.put("action", "changePassword");
				sendObject.put("email", email);
                // The company id comes from BranchManager, not from the companyId preference that
                // the other classes in this package read.
                sendObject.put("companyid", BranchManager.getInstance().getCompanyId());

				new PostAsyncWithResponseTask("servlet/api/user", new RequestDataHandler() {
					@Override
					public void update(Object data) {
						try {
							JSONObject object = (JSONObject) data;
					    	
							// There are three outcomes. Status ok shows a confirmation and closes
							// this dialog. Any other status shows a separate error dialog and
							// keeps this one open for another try. A null response, or one without
							// status, only sets the message text inside this dialog.
							if (object != null && object.has("status")) {
								String status = object.optString("status");
								if ("ok".equals(status)) {
                                    new MessageDialogFragment("Email verzonden", "Er is een email verzonden met een link om uw wachtwoord opnieuw in te stellen.").show(getFragmentManager(), "REQUEST_SUCCES");
									getDialog().dismiss();
								} else {
									new MessageDialogFragment("Probleem", "Er kon geen email worden verzonden. Probeer het later opnieuw.").show(getFragmentManager(), "REQUEST_MESSAGE");
								}
							} else {
								messageText.setText("Er kon geen email worden verzonden. Probeer het later opnieuw.");
							}
						
						} catch (Exception e) {
							// Any exception here, such as a ClassCastException from a response
							// that is not a JSONObject, is logged and the dialog stays as it was.
							L.e(e);
						}
					}
				}, getActivity(), true, true).execute(sendObject);
			
			} catch (JSONException e) {
				L.e(e);
			}
		}
		
		// Returns false on every path, including after a request is sent; closing happens only
		// through getDialog().dismiss() in the callback.
		return false;
	}

	@Override
	protected void onLoadData() {
	}

	@Override
	protected void onDeleteData() {
	}

}
