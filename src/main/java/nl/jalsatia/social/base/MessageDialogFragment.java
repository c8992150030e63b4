package nl.jalsatia.social.base;

import android.annotation.SuppressLint;
import android.widget.TextView;

import nl.jalsatia.social.R;

/**
 * The lint suppression is needed because the only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class MessageDialogFragment extends DialogFragmentBase {
    private String message;

    public MessageDialogFragment(String title, String message) {
        super(R.layout.dialog_message, title, "Sluiten");
        this.message = message;
        // Only the close button is shown; onSaveData always returns true, so the button just
        // dismisses.
        setHasCancel(false);
    }

    @Override
    protected void onLoadData() {
        TextView textViewMessage =  (TextView)getDialog().findViewById(R.id.textViewMessage);
        textViewMessage.setText(message);
    }

    @Override
    protected void onDeleteData() {
    }

    @Override
    protected boolean onSaveData() {
        return true;
    }
}
