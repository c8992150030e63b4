/*
 * Dialog that sends a redemption of a number of points, together with an employee code, to the
 * loyalty API. onSaveData checks the amount and code fields and shows a status line for bad input;
 * otherwise it posts the request. The response handler shows a confirmation and closes the dialog
 * on ok, or shows a message mapped from the server's error code. Load and delete steps do nothing.
 */
package nl.jalsatia.social.loyalty;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show dialog to redeem loyalty points
 */
public class RedeemDialogFragment extends DialogFragmentBase {

    public RedeemDialogFragment() {
        // Passes the redeem layout and two text labels to DialogFragmentBase.
        super(R.layout.dialog_loyalty_redeem, "Verzilveren", "Verzilveren");
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onDeleteData() {

    }

    @Override
    protected boolean onSaveData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        EditText amountEdit = (EditText) getDialog().findViewById(R.id.editTextAmount);
        EditText codeEdit = (EditText) getDialog().findViewById(R.id.editTextEmployeeCode);
        final TextView statusLabel = (TextView) getDialog().findViewById(R.id.textViewStatus);

        try {
            int amount;
            // An empty field counts as 0 and so fails the amount check; non-numeric or
            // out-of-range text throws NumberFormatException, which gets the same message below.
            if (amountEdit.getText().length() > 0) {
                amount = Integer.parseInt(amountEdit.getText().toString());
            } else {
                amount = 0;
            }
            String code = codeEdit.getText().toString();

            // The amount is checked before the code, so only the first problem is shown.
            if (amount <= 0) {
                statusLabel.setText("Ongeldig aantal punten");
            } else if (code.length() == 0) {
                statusLabel.setText("Geen code opgegeven");
            } else {
                JSONObject post = new JSONObject();
                post.put("action", "redeem");
                post.put("gcmId", sharedPreferences.getString("gcmRegistrationId", null));
                post.put("ownerAddressId", sharedPreferences.getInt("companyId", 0));
                post.put("amount", amount);
                post.put("code", code);
                // Client time in epoch milliseconds is sent with the request.
                post.put("datetime", Calendar.getInstance().getTimeInMillis());

                PostAsyncWithResponseTask post2server = new PostAsyncWithResponseTask("servlet/api/loyalty", new RequestDataHandler() {
                    @Override
                    public void update(Object data) {
                        JSONObject jsonResult = (JSONObject) data;
                        final class Status {
                            static final String OK = "ok";
                            static final String ERROR = "error";
                        }
                        if (jsonResult != null) {
                            try {
                                if (jsonResult.has("status")) {
                                    if (Status.OK.equals(jsonResult.getString("status"))) {
                                        (new MessageDialogFragment("Verzilverd", "U heeft " + amount + " punten verzilverd.")).show(getFragmentManager(),"REQUEST_MESSAGE");
                                        // Only success closes the dialog; error replies leave it
                                        // open so the user can change the input and try again.
                                        getDialog().dismiss();
                                    } else if (Status.ERROR.equals(jsonResult.getString("status"))
                                            && jsonResult.has("error")) {
                                        String errorResult = jsonResult.getString("error");
                                        String errorMessage;
                                        // Known error codes map to fixed messages; any other code
                                        // is shown as is after a generic prefix.
                                        if ("INVALID_CODE".equals(errorResult)) {
                                            errorMessage = "Code niet bekend";
                                        } else if ("AMOUNT_TOO_HIGH".equals(errorResult)) {
                                            errorMessage = "Niet voldoende punten";
                                        } else if ("INVALID_DATA".equals(errorResult)) {
                                            errorMessage = "Ongeldige gegevens";
                                        } else {
                                            errorMessage = "Onbekende fout: "+errorResult;
                                        }
                                        (new MessageDialogFragment("PROBLEEM", errorMessage)).show(getFragmentManager(), "REQUEST_MESSAGE");
                                    }
                                }
                            } catch (JSONException e) {
                                L.e("onLoyaltyAvailable PostAsyncWithResponseTask exception", e, "Loyalty");
                            }
                        }
                    }
                }, getActivity(), true, true);
                // Clears an earlier validation message once the input passes.
                statusLabel.setText("");
                post2server.execute(post);
            }
        } catch (NumberFormatException e) {
            statusLabel.setText("Ongeldig aantal punten");
        } catch (JSONException e) {
            L.e("", e);
        }
        // Returns false on every path; on the request path the dialog is closed from the response
        // handler instead.
        return false;
    }
}
