/*
 * Callback for the positive and negative answers of a dialog fragment.
 */
package nl.jalsatia.social.data;

import android.app.DialogFragment;

public interface DialogListener {
	void onDialogPositive(DialogFragment dialog);

	void onDialogNegative(DialogFragment dialog);
}
