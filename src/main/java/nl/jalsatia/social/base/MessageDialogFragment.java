package nl.jalsatia.social.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import nl.jalsatia.social.R;

/**
 * The lint suppression is needed because of the constructor that takes arguments. Title and
 * message are kept in the arguments, so the framework can re-create the dialog with the no-argument
 * constructor.
 */
@SuppressLint("ValidFragment")
public class MessageDialogFragment extends DialogFragmentBase {

    public MessageDialogFragment() {
        super(R.layout.dialog_message, null, "Sluiten");
        // Only the close button is shown; onSaveData always returns true, so the button just
        // dismisses.
        setHasCancel(false);
    }

    public MessageDialogFragment(String title, String message) {
        this();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        setArguments(arguments);
    }

    @Override
    protected void onLoadData() {
        ((TextView)getDialog().findViewById(R.id.textViewTitle)).setText(getArguments().getString("title"));
        TextView textViewMessage =  (TextView)getDialog().findViewById(R.id.textViewMessage);
        textViewMessage.setText(getArguments().getString("message"));
    }

    @Override
    protected void onDeleteData() {
    }

    @Override
    protected boolean onSaveData() {
        return true;
    }
}
