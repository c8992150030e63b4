/*
 * Confirmation dialog that asks whether to redeem a coupon now, warning that it expires after the
 * given number of minutes. The public minutes field is read when the data loads, so it must be set
 * before the dialog is shown. Confirming only returns true.
 */
package nl.jalsatia.social.loyalty;

import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.DialogFragmentBase;

/**
 * Asks the user to confirm redeeming a coupon
 */
public class RedeemMessageDialogFragment extends DialogFragmentBase {
    public int minutes;

    public RedeemMessageDialogFragment() {
        super(R.layout.dialog_message, "Inwisselen", "Ok");
        setNegativeButtonText("Niet nu");
        setHasCancel(true);
    }

    @Override
    protected void onLoadData() {
        TextView messageText=(TextView)getDialog().findViewById(R.id.textViewMessage);
        messageText.setText("Weet je zeker dat je nu wilt inwisselen? De coupon komt dan na "+minutes+" minuten te vervallen.");
    }

    @Override
    protected void onDeleteData() {

    }

    @Override
    protected boolean onSaveData() {
        return true;
    }
}
