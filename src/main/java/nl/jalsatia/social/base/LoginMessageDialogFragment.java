/*
 * Asks a user who is not signed in to sign in: the positive button opens the login screen and
 * closes the dialog, and the cancel button just closes it.
 */
package nl.jalsatia.social.base;

import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.FragmentHelper;

public class LoginMessageDialogFragment extends DialogFragmentBase {
    public LoginMessageDialogFragment() {
        super(R.layout.dialog_message, "Nog niet aangemeld", "Aanmelden");
        setHasCancel(true);
    }

    @Override
    protected void onLoadData() {
        // Runs from the first onResume, when getDialog already returns the built dialog.
        TextView textViewMessage =  (TextView)getDialog().findViewById(R.id.textViewMessage);
        textViewMessage.setText("Om gebruik te kunnen maken van alle functionaliteiten dient u zich eerst aan te melden.");
    }

    @Override
    protected boolean onSaveData() {
        FragmentHelper.startActivity("login", getActivity());
        return true;
    }

    @Override
    protected void onDeleteData() {
    }
}
