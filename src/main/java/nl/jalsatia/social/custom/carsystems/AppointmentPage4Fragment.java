/*
 * Last step of an appointment wizard. It loads the wizard's JSON from the cache directory and
 * posts it to fetch availability for the calendar. It then lets the user pick a time and enter a
 * description, and posts the completed data as an appointment. wizardData is the shared state: the
 * time dialog's callback adds "time", send adds "date" and "description", and both requests send
 * this same object. The availability request starts in onCreateView, so the calendar fills in
 * later; send posts nothing until a date is selected.
 */
package nl.jalsatia.social.custom.carsystems;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.views.CalendarView;

import org.json.JSONObject;

public class AppointmentPage4Fragment extends Fragment {
    private JSONObject wizardData;
    private EditText editText, editTextTime;
    private Button buttonPrevious, buttonNext;
    private CalendarView calendarView;
    /**
     * Holds the last confirmed time and seeds the dialog; it starts as the current moment, with
     * the hour and minute set to 9:00 in onCreateView.
     */
    private Calendar selectedTime = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carsystems_fragment_page4, null);
        try {
            // When the activity has a home/up view, both it and its parent container are hidden.
            View home = getActivity().findViewById(android.R.id.home);
            if (home != null) {
                ((View) home.getParent()).setVisibility(View.GONE);
                home.setVisibility(View.GONE);
            }
            calendarView = (CalendarView) view.findViewById(R.id.calendarView);
            editText = (EditText) view.findViewById(R.id.editText);
            buttonPrevious = (Button) view.findViewById(R.id.buttonPrevious);
            buttonNext = (Button) view.findViewById(R.id.buttonNext);
            selectedTime.set(Calendar.HOUR_OF_DAY, 9);//Vanaf 9:00
            selectedTime.set(Calendar.MINUTE, 0);
            editTextTime = (EditText) view.findViewById(R.id.editTextTime);
            editTextTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens at the last confirmed time, or at 9:00 the first time.
                    int hour = selectedTime.get(Calendar.HOUR_OF_DAY);
                    int minute = selectedTime.get(Calendar.MINUTE);
                    final CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            selectedTime.set(Calendar.MINUTE, minute);

                            // Minutes are zero-padded but hours are not: 9 and 5 give "9:05", 14
                            // and 30 give "14:30"; the same string is stored as "time".
                            editTextTime.setText("" + hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
                            try {
                                // If the put fails, the error is only logged; selectedTime and the
                                // field already show the new time.
                                wizardData.put("time", "" + hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
                            } catch (Exception e) {
                                L.e(e);
                            }
                        }
                    }, hour, minute, DateFormat.is24HourFormat(getActivity()));
                    timePickerDialog.setTitle("Selecteer de gewenste tijd");
                    timePickerDialog.show();
                }
            });
            buttonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Previous ends the whole activity rather than stepping back to an earlier
                    // fragment.
                    getActivity().finish();
                }
            });
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    send();
                }
            });

            // Every later put goes into this object, and both requests post it as it is at that
            // moment.
            wizardData = IOUtils.readJsonFile(new File(getActivity().getCacheDir(), "wizardData.json"));
            RequestDataHandler dataHandler = new RequestDataHandler() {
                @Override
                public void update(Object data) {
                    JSONObject availability = (JSONObject) data;
                    try {
                        // Only a non-null response with status "ok" reaches the calendar; anything
                        // else shows an error dialog instead.
                        if (availability != null && "ok".equals(availability.optString("status"))) {
                            calendarView.setAvailability(availability);
                        } else {
                            MessageDialogFragment dialog = new MessageDialogFragment("Kon beschikbaarheid niet ophalen.", "Probeer het later nog een keer.");
                            dialog.show(getFragmentManager(), "NO_AVAILABILITY");
                        }
                    } catch (Exception e) {
                        L.e(e);
                    }
                }
            };
            // Posts the wizard data under the availability action; the parsed response is handed
            // to the handler above.
            PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/carsystems", dataHandler, getActivity().getApplicationContext(), true, true);
            task.setAction("postActivitiesAndGetAvailability");
            task.execute(wizardData);
        } catch (Exception e) {
            L.e(e);
        }
        return view;
    }

    private void send() {
        try {
            Calendar selectedDate = calendarView.getSelectedDate();
            // Only a date is required: "time" is present only if the user confirmed the time
            // dialog at least once, since the 9:00 default is never written to wizardData.
            if (selectedDate == null) {
                MessageDialogFragment dialog = new MessageDialogFragment("Geen datum", "Graag een datum selecteren.");
                dialog.show(getFragmentManager(), "NO_DATE");
            } else {
                // The day is stored as epoch milliseconds, separate from the "time" string.
                wizardData.put("date", selectedDate.getTimeInMillis());
                wizardData.put("description", editText.getText().toString());//Add description to wizarddata


                RequestDataHandler dataHandler = new RequestDataHandler() {
                    @Override
                    public void update(Object data) {
                        JSONObject dataset = (JSONObject) data;
                        try {
                            if (dataset != null && "ok".equals(dataset.optString("status"))) {
                                MessageDialogFragment dialog = new MessageDialogFragment("Afspraak", "Bedankt! Uw afspraak wordt per mail bevestigd.");
                                dialog.show(getFragmentManager(), "APPOINTMENT");
                            } else {
                                MessageDialogFragment dialog = new MessageDialogFragment("Het is niet gelukt om een afspraak te maken.", "Probeer het nog een keer.");
                                dialog.show(getFragmentManager(), "NO_APPOINTMENT");
                            }
                            // The response is logged with an indent of 3 whether or not it
                            // succeeded.
                            if (dataset != null) L.i(dataset.toString(3));
                        } catch (Exception e) {
                            L.e("", e);
                        }
                    }
                };
                // Same endpoint as the availability call, but the "appointment" action, sending
                // the object that now holds date, description and any chosen time.
                PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/carsystems", dataHandler, getActivity().getApplicationContext(), true, true);
                task.setAction("appointment");
                task.execute(wizardData);
            }
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Time dialog that shows minutes in TIME_PICKER_INTERVAL steps by relabelling the minute
     * spinner, then turns the chosen index back into minutes when OK is pressed.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {
        private boolean mIgnoreEvent = false;
        /**
         * A 5-minute interval gives 12 spinner positions, 0 to 11, labelled "00" to "55".
         */
        static public final int TIME_PICKER_INTERVAL = 5;
        /**
         * The constructor's minute is kept so onCreate can position the stepped spinner.
         */
        private int minute = 0;
        TimePicker mTimePicker;
        final OnTimeSetListener mCallback;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            this.minute = minute;
            mCallback = callBack;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // Look up the internal time picker and minute spinner ids to limit minutes to fixed steps
                Class<?> classForid = Class.forName("com.android.internal.R$id");
                Field timePickerField = classForid.getField("timePicker");
                TimePicker timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
                Field minuteField = classForid.getField("minute");
                NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(minuteField.getInt(null));
                minuteSpinner.setMinValue(0);
                // With an interval of 5, the maximum index is 11.
                minuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
                List<String> displayedValues = new ArrayList<String>();
                for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                    displayedValues.add(String.format("%02d", i));
                }
                minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
                // Integer division turns the start minute into an index: 0 gives 0, and 37 gives
                // 7, which is shown as "35".
                minuteSpinner.setValue(minute / TIME_PICKER_INTERVAL);
                // Set only once the minute spinner holds steps; the clock-mode picker has no such
                // spinner and gives its minutes as they are.
                mTimePicker = timePicker;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Replaces the default handling of the OK button when the stepped minute spinner was
            // found; otherwise, and for Cancel, the platform handles the button.
            if (which == BUTTON_POSITIVE && null != mCallback && null != mTimePicker) {
                // The index is multiplied back into minutes, so index 7 is reported as minute 35.
                mTimePicker.clearFocus();
                // The spinner value is an index into the interval steps
                mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                // Logs both the raw spinner index and the minute passed to the callback.
                Log.i("Social", "Minutes selected: " + mTimePicker.getCurrentMinute());
                Log.i("Social", "Minutes returned: " + (mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL));
            } else {
                super.onClick(dialog, which);
            }
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
        }

        @Override
        protected void onStop() {

        }

        /**
         * Multiples of 5 are returned unchanged. Otherwise the minute drops to the step below,
         * except one past a step, which goes up to the next step: 37 gives 35, 36 gives 40, and 56
         * gives 60, which wraps to 0.
         */
        public int getRoundedMinute(int minute) {
            if (minute % TIME_PICKER_INTERVAL != 0) {
                int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
                minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
                if (minute == 60) minute = 0;
            }

            return minute;
        }
    }

}
