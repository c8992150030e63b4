/*
 * Shows and edits the settings of a contact-lens reminder: the start date, the lens system and,
 * when enabled, a customer number. Values are read from and written to TimerManager and the
 * default SharedPreferences, and each change is followed by the matching set...TextView call so
 * the screen matches the stored state. Picking a date or a lens system also schedules or cancels
 * the reminder through Alarm. onResume wires the buttons and refreshes all text, and the
 * set...TextView methods need the inflated view to exist before they run.
 */
package nl.jalsatia.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.Alarm;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.main.TimerManager;

public class TimerFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.timer_fragment_layout, container, false);
    }

    @Override
    public void onResume() {

        // getView() is non-null here because onResume runs after onCreateView has returned the
        // inflated layout.
        TextView infoTimerTextView = (TextView)getView().findViewById(R.id.infoTimerTextView);
        infoTimerTextView.setText("Deze contactlenzen timer kunt u gebruiken om een bericht te ontvangen wanneer het tijd is om uw lenzen te vervangen of om een afspraak te maken.");
        ThemeHelper.styleItem(infoTimerTextView);


        // Ids missing from the layout are skipped by the null check below instead of being styled.
        int[] children = {R.id.timerInfo, R.id.timerLens, R.id.timerDate, R.id.customerNumberLayout};
        for (int id : children) {
            View v = getView().findViewById(id);
            if(v != null) {
                ThemeHelper.styleItem(v);
            }
        }

        getView().findViewById(R.id.showLensSystemButton).setOnClickListener(showLensSystemDialog());
        getView().findViewById(R.id.showDatePickerButton).setOnClickListener(showDatePickerDialog());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // With the default false, the customer number row is hidden and its button gets no
        // listener.
        boolean appointmentModule = prefs.getBoolean("appointmentModule", false);

        if (appointmentModule) {
            getView().findViewById(R.id.showCustomerNumberButton).setOnClickListener(showCustomerNumberDialog());
        } else {
            ( (LinearLayout) getView().findViewById(R.id.customerNumberLayout)).setVisibility(View.GONE);
        }

        // These run on every resume, not only on creation, so the labels match the values stored
        // at that moment.
        setTimerTextView();
        setLensSystemTextView();
        setCustomerNumberTextView();
        ThemeHelper.styleBackground(getActivity(), getView());

        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry before the superclass saves its state; nothing in this class reads it
        // back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private View.OnClickListener showDatePickerDialog() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                long time = TimerManager.getStartDate(getActivity().getApplicationContext());
                // With no stored start date (0 or less) the picker opens on today; otherwise it
                // opens on the stored day. Calendar months are zero-based, as DatePickerDialog
                // expects.
                if(time > 0)
                {
                    calendar.setTimeInMillis(time);
                }

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        Calendar calendar = Calendar.getInstance();
                        // start date is always at 19:00
                        calendar.set(year, month, day, 19, 0, 0);
                        // Milliseconds are cleared too, so the stored start is exactly
                        // 19:00:00.000 local time on the picked day, whatever time the dialog was
                        // used.
                        calendar.set(Calendar.MILLISECOND, 0);

                        TimerManager.setStartDate(getActivity().getApplicationContext(), calendar);
                        // The notification count goes back to 0 for each new start date, before
                        // Alarm.setAlarm is called.
                        TimerManager.setNotificationCount(getActivity().getApplicationContext(), 0);

                        Alarm.setAlarm(getActivity());

                        setTimerTextView();
                    }
                }, year, month, day);
                datePickerDialog.show();

                // This runs right after the dialog opens, before the user picks anything, so it
                // redraws the date that is still stored; the new date is shown by the call inside
                // onDateSet.
                setTimerTextView();
            }
        };
    }

    private View.OnClickListener showLensSystemDialog() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] items = new CharSequence[] {
                        "Maand systeem",
                        "Jaar systeem",
                        "Twee weken systeem",
                        "Geen lenzen"
                };

                // stored values 2 (no lenses) and 3 (two-week system) are swapped against the list indexes
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                int lensSelectItem = TimerManager.getLensSystem(getActivity().getApplicationContext());
                // Example: a stored 3 (two weeks) preselects list index 2; stored 0 and 1 pass
                // through unchanged.
                if(lensSelectItem == 2) {
                    lensSelectItem = 3;
                } else if(lensSelectItem == 3) {
                    lensSelectItem = 2;
                }
                builder.setTitle("Selecteer lens soort");
                builder.setSingleChoiceItems(items, lensSelectItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // stored values 2 (no lenses) and 3 (two-week system) are swapped against the list indexes
                        if(which == 2) {
                            which = 3;
                        } else if(which == 3) {
                            which = 2;
                        }
                        // After the swap, which holds the stored value, e.g. tapping "Geen lenzen"
                        // (index 3) stores 2.
                        TimerManager.setLensSystem(getActivity().getApplicationContext(), which);
                        setLensSystemTextView();
                        setTimerTextView();

                        // Value 2 means no lenses, so the reminder is cancelled; every other
                        // choice schedules it again.
                        if(which == 2) {
                            Alarm.cancelAlarm(getActivity());
                        } else {
                            Alarm.setAlarm(getActivity());
                        }

                        // The single-choice list has no OK button, so the dialog is closed here
                        // once the choice is stored.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        };
    }

    private View.OnClickListener showCustomerNumberDialog() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                long customerNumber = prefs.getLong("customernumber", 0);
                final EditText customerNumberInput = new EditText(getActivity());
                // DigitsKeyListener(false, false) accepts digits only, with no sign and no decimal
                // point, so parsing later fails only on empty text or a number above
                // Long.MAX_VALUE.
                customerNumberInput.setKeyListener(new DigitsKeyListener(false, false));

                // A stored 0 counts as no number, so the field then starts empty.
                if(customerNumber > 0) {
                    customerNumberInput.setText("" + customerNumber);
                }

                LinearLayout dialogLayout = new LinearLayout(getActivity());
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                // Gravity settings for center element
                dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                // setPadding takes raw pixels, not dp.
                dialogLayout.setPadding(20, 0, 20, 0);
                dialogLayout.addView(customerNumberInput);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Klantnummer");
                builder.setMessage("Vul uw klantnummer in:");

                builder.setView(dialogLayout);

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        long customerNumber;
                        // On empty or overflowing input the dialog just closes and the stored
                        // number stays as it was.
                        try {
                            customerNumber = Long.parseLong(customerNumberInput.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("customernumber", customerNumber);
                        // commit() stores the value before returning, so the refresh below reads
                        // the new number.
                        editor.commit();

                        // Entering 0 is saved, but the label still asks for a number, because only
                        // values above 0 are shown.
                        setCustomerNumberTextView();
                    }
                });

                // Cancel needs no action; AlertDialog closes itself when a button is tapped.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                builder.show();

            }
        };
    }

    /**
     * Shows the stored start date in the default locale as day, full month name and four-digit
     * year, or a prompt when none is stored, then refreshes the next-reminder lines that depend on
     * it.
     */
    public void setTimerTextView(){

        TextView timerTextView = (TextView)getView().findViewById(R.id.timerTextView);

        long time = TimerManager.getStartDate(getActivity().getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        if(time > 0)
        {
            calendar.setTimeInMillis(time);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            timerTextView.setText(sdf.format(calendar.getTime()));
        }
        else
        {
            timerTextView.setText("Geef start datum op");
        }

        setNextNotificationTextView();
    }

    /**
     * Picks one of three states: no start date gives a prompt for it, lens system 2 (no lenses)
     * gives a prompt for the system, and otherwise the date from TimerManager.getNotificationDate
     * is shown. The start date is checked first, so with neither set only the date prompt appears.
     */
    public void setNextNotificationTextView(){

        long time = TimerManager.getStartDate(getActivity().getApplicationContext());
        TextView notificationDate = (TextView)getView().findViewById(R.id.nextNotificationDateTextView);
        TextView notification = (TextView)getView().findViewById(R.id.nextNotificationTextView);

        if(time > 0)
        {
            Calendar calendar = Calendar.getInstance();

            long notificationDateMillis = TimerManager.getNotificationDate(getActivity().getApplicationContext());
            calendar.setTimeInMillis(notificationDateMillis);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

            if(TimerManager.getLensSystem(getActivity().getApplicationContext()) == 2)
            {
                notification.setText("Lens timer is niet actief.\nKies uw lens systeem.");
                notificationDate.setText("");
            }
            else
            {
                notification.setText("Uw volgende herinnering is op");
                // The time suffix is fixed text that matches the 19:00 start time set in
                // onDateSet; it is not read from notificationDateMillis.
                notificationDate.setText(sdf.format(calendar.getTime()) + " (om 19:00 uur)");
            }
        }
        else
        {
            notification.setText("Lens timer is niet actief.\nKies uw start datum.");
            notificationDate.setText("");
        }
    }

    public void setLensSystemTextView(){

        TextView lensSystemTextView = (TextView)getView().findViewById(R.id.lenssystemTextView);

        // Any value other than 0, 1 or 3, including 2, is shown as "Geen lenzen".
        int value = TimerManager.getLensSystem(getActivity().getApplicationContext());
        if(value == 0)
        {
            lensSystemTextView.setText("Maand systeem");
        }
        else if(value == 1)
        {
            lensSystemTextView.setText("Jaar systeem");
        }
        else if(value == 3)
        {
            lensSystemTextView.setText("Twee weken systeem");
        }
        else
        {
            lensSystemTextView.setText("Geen lenzen");
        }

        // The next-reminder line depends on the lens system, so it is redrawn here as well.
        setNextNotificationTextView();
    }

    public void setCustomerNumberTextView(){

        TextView customerNumberTextView = (TextView)getView().findViewById(R.id.customerNumberTextView);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        long customerNumber = prefs.getLong("customernumber", 0);
        // Only positive numbers are shown; 0, the default when none is stored, gives a prompt.
        if(customerNumber > 0)
        {
            customerNumberTextView.setText("" + customerNumber);
        }
        else
        {
            customerNumberTextView.setText("Geef klantnummer op");
        }
    }
}
