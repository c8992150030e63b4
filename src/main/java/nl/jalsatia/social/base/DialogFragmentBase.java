/*
 * Base for modal dialogs that wrap a subclass layout inside a shared titled frame and route button
 * presses to the abstract hooks. onCreateDialog reads the fields set by the constructor and
 * setters, so the setters only take effect when called before the dialog is created. onSaveData
 * decides whether the positive button closes the dialog, and onDeleteData backs the optional
 * neutral button. onLoadData fills the views once, on the first resume, when the dialog already
 * exists.
 */
package nl.jalsatia.social.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;

public abstract class DialogFragmentBase extends DialogFragment {
    private int contentLayout;
    private String title;
    private String positiveButtonText;
    private boolean hasCancel = true;
    private boolean hasDelete;
    private boolean loadOnResume = true;
    private String negativeButtonText = "Annuleren";

    public DialogFragmentBase() {
    }

    public DialogFragmentBase(int contentLayout, String title, String positiveButtonText) {
        this.contentLayout = contentLayout;
        this.title = title;
        this.positiveButtonText = positiveButtonText;
        // Dialogs built with these constructors cannot be cancelled by a back press; outside
        // touches are blocked separately in onCreateDialog.
        setCancelable(false);
    }

    public DialogFragmentBase(int contentLayout, String title) {
        this(contentLayout, title, "Opslaan");
    }

    public void setNegativeButtonText(String newValue) {
        negativeButtonText = newValue;
    }

    public void setHasCancel(boolean hasCancel) {
        this.hasCancel = hasCancel;
    }

    public void setHasDelete(boolean hasDelete) {
        this.hasDelete = hasDelete;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        TextView textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
        View contentView = getActivity().getLayoutInflater().inflate(contentLayout, null);
        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.content);
        content.addView(contentView);

        // The positive button gets no listener here; its real listener is attached in onShow so a
        // click does not dismiss the dialog automatically.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setPositiveButton(positiveButtonText, null);
        if (hasCancel) {

            // The listener is empty, but the AlertDialog still dismisses itself after a negative
            // click.
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
        }
        if (hasDelete) {
            builder.setNeutralButton("Verwijderen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onDeleteData();
                }
            });
        }

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The button is looked up once the dialog is shown, and setting its listener
                // replaces the default one that would dismiss the dialog on every click.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onSaveData()) {
                            dialog.dismiss();
                        }

                        // The target fragment gets RESULT_OK after every click, also when
                        // onSaveData returned false and the dialog stays open.
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                        }
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected abstract boolean onSaveData();
    protected abstract void onLoadData();
    protected abstract void onDeleteData();

    @Override
    public void onResume()
    {
        // The flag makes onLoadData run only on the first resume of this instance, so later
        // resumes keep the current view contents.
        if (loadOnResume) {
            loadOnResume = false;
            onLoadData();
        }
        super.onResume();
    }
}
