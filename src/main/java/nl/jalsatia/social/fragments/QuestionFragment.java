/*
 * Shows one question, passed as a JSON string in the hosting activity's intent, as a form, and
 * posts the answers to the server. On each resume fetchData rebuilds the form. Name, telephone and
 * email are prefilled from shared preferences. The date, time, count and text inputs are created
 * only for the flags the question enables, and only when a branch id is stored. sendQuestion reads
 * the same flags to decide which inputs to send, saves the contact details back to preferences,
 * and posts the JSON in the background; its response handler shows a dialog and, on success,
 * closes the activity. The date and time pickers write into the selectedDate and selectedTime
 * calendars, which sendQuestion sends as milliseconds.
 */
package nl.jalsatia.social.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.helper.NameValue;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends FragmentBase {

	/**
	 * Created by addDateField, so it stays null until a question with the date flag is shown while
	 * a branch is stored.
	 */
	private EditText dateEditText;
	/**
	 * Starts as the current date and time. The date picker changes only year, month and day, so
	 * the time of day from creation stays in the millis that are sent.
	 */
	private Calendar selectedDate = Calendar.getInstance();
	private EditText timeEditText;
	/**
	 * The time picker changes only hour and minute, so the date part stays the day this calendar
	 * was created and is included in the millis sent.
	 */
	private Calendar selectedTime = Calendar.getInstance();
	/**
	 * Parsed from the intent in fetchData and read again in sendQuestion and the success dialog;
	 * its boolean flags decide which inputs exist.
	 */
	private JSONObject question;
	private EditText countEditText;
	private EditText textSingleEditText;
	private EditText textMultiEditText;
    private LinearLayout profileItemLayout;
    private Spinner profileItemSpinner;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_fragment_layout, container, false);
		try {
            profileItemLayout = (LinearLayout) view.findViewById(R.id.profileItemLayout);
            profileItemSpinner = (Spinner) view.findViewById(R.id.profileItemSpinner);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int companyId = preferences.getInt("companyId", 0);
            // Only these two stored company ids get the profile choice; any other value, including
            // the default 0, hides it.
            if (companyId == 3891 || companyId == 23719) {
                profileItemLayout.setVisibility(View.VISIBLE);
                String profileString = preferences.getString("profile", null);
                // With no stored profile there is nothing to choose, so the layout is hidden
                // again.
                if (profileString == null) {
                    profileItemLayout.setVisibility(View.GONE);
                } else {
                    JSONObject data = new JSONObject(profileString);
                    // A profile whose items key is missing or null leaves the spinner without an
                    // adapter, so sendQuestion finds no selected item and sends no profileItemId.
                    if (!data.isNull("items")) {
                        JSONArray array = data.getJSONArray("items");
                        List<NameValue> values = new ArrayList<NameValue>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // optString and optInt give an empty name and id 0 for an item that
                            // lacks those keys.
                            NameValue nameValue = new NameValue(item.optString("name"), item.optInt("id"));
                            values.add(nameValue);

                            // The adapter wraps the list being filled, so after the loop the
                            // spinner shows every item, with the first one selected.
                            ArrayAdapter<NameValue> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, values);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            profileItemSpinner.setAdapter(adapter);
                        }
                    }
                    L.d(data);
                }
            } else {
                profileItemLayout.setVisibility(View.GONE);
            }
        }
        catch (JSONException ex) {
            L.e("QuestionFragment.onCreateView", ex);
        }
		return view;
	}

    
    /**
     * Builds the request from the current inputs and posts it to servlet/question. The date, time,
     * count and text keys are added only when the question enables them. Those fields exist only
     * when fetchData created them for the same flags, which it does not with no branch stored; the
     * count and text keys are then left out.
     */
    private void sendQuestion() {
        JSONObject json = new JSONObject();
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // 0 when no branch is stored.
            int id = preferences.getInt("branchId", 0);
            json.put("ownerAddressId", id);
            String customerName = ((EditText) getView().findViewById(R.id.nameEditText)).getText().toString();
            // Read only when the question asks for a telephone; otherwise null, so nothing is
            // saved or sent for it. Email below works the same way.
            String customerTelephone = question.getBoolean("telephone")?((EditText) getView().findViewById(R.id.telephoneEditText)).getText().toString():null;
            String customerEmail = question.getBoolean("email")?((EditText) getView().findViewById(R.id.emailEditText)).getText().toString():null;

            // Saving the entered contact details lets fetchData prefill them on the next visit;
            // commit writes synchronously before the request is built.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("questionCustomerName", customerName);
            if (customerTelephone != null) {
                editor.putString("questionCustomerTelephone", customerTelephone);
            }
            if (customerEmail != null) {
                editor.putString("questionCustomerEmail", customerEmail);
            }
            editor.commit();

            // A missing registration or device id is put as null, and JSONObject.put with a null
            // value removes the key, so the key is then omitted.
            json.put("gcmId", preferences.getString("gcmRegistrationId", null));
            json.put("deviceId", preferences.getString("deviceId", null));
            json.put("questionId", question.getString("id"));
            json.put("name", customerName);
            if (question.getBoolean("telephone") && customerTelephone != null) {
                json.put("telephone", customerTelephone);
            }
            if (question.getBoolean("email")  && customerEmail != null) {
                json.put("email", customerEmail);
            }

            if (question.getBoolean("date")) {
                // Sent as epoch milliseconds even if the picker was never opened, in which case
                // the value is the time the fragment was created.
                json.put("date", selectedDate.getTimeInMillis());
            }
            if (question.getBoolean("time")) {
                json.put("time", selectedTime.getTimeInMillis());
            }
            // An empty count field is left out instead of being parsed, since parseInt on empty
            // text throws NumberFormatException.
            if (question.getBoolean("count") && countEditText != null && countEditText.getText().length() > 0) {
                json.put("count", Integer.parseInt(countEditText.getText().toString()));
            }
            // Text fields are sent even when empty.
            if (question.getBoolean("textSingle") && textSingleEditText != null) {
                    json.put("textSingle", textSingleEditText.getText().toString());
            }
            if (question.getBoolean("textMulti") && textMultiEditText != null) {
                json.put("textMulti", textMultiEditText.getText().toString());
            }
            // getSelectedItem returns null when the spinner has no adapter or no items, so
            // profileItemId is only sent when profile items were loaded.
            NameValue selectedProfileItem = (NameValue) this.profileItemSpinner.getSelectedItem();
            if (selectedProfileItem != null) {
                json.put("profileItemId", selectedProfileItem.getIntValue());
            }
            RequestDataHandler requestDataHandler;
            String requestUrl = "servlet/question";
            // Runs with the parsed response once the post completes; a null result counts as a
            // failure.
            requestDataHandler = new RequestDataHandler() {
                @Override
                public void update(Object dataObject) {
                    JSONObject result = (JSONObject) dataObject;
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Success needs a status key equal to ok; any other response shows the
                        // retry dialog.
                        if (result != null && result.has("status") && "ok".equals(result.getString("status"))) {
                            builder.setMessage("Bericht verzonden.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clears each input that was created and then closes the
                                    // hosting activity.
                                    try {
                                        if (question.getBoolean("date") && dateEditText != null) {
                                            dateEditText.setText("");
                                        }
                                        if (question.getBoolean("time") && timeEditText != null) {
                                            timeEditText.setText("");
                                        }
                                        if (question.getBoolean("count") && countEditText != null) {
                                            countEditText.setText("");
                                        }
                                        if (question.getBoolean("textSingle") && textSingleEditText != null) {
                                            textSingleEditText.setText("");
                                        }
                                        if (question.getBoolean("textMulti") && textMultiEditText != null) {
                                            textMultiEditText.setText("");
                                        }
                                        getActivity().finish();
                                    }
                                    catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // The Ok button has no listener, so the dialog only closes and the
                            // entered answers stay in place for another try.
                            builder.setMessage("Bericht niet verzonden.\nProbeer het nog een keer.").setTitle("Probleem")
                                    .setPositiveButton("Ok", null);
                        }
                        builder.show();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            };

            // The task gets the application context, and the JSON body as its execute argument.
            PostAsyncWithResponseTask requestTask = new PostAsyncWithResponseTask(requestUrl, requestDataHandler, getActivity()
                    .getApplicationContext());
            requestTask.execute(json);
        } catch (JSONException e) {
            L.e("Error updating registration", e);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// update rebuilds the form on every resume, so the question and its fields are read again
		// from the intent and preferences.
		update();
		Button sendQuestionbutton = (Button) getView().findViewById(R.id.sendQuestionbutton);
		sendQuestionbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hide keyboard.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				sendQuestion();
			}
		});
		updateTheme();
	}

	@Override
	public void onBranchSelected(JSONObject branch) {
		// Only the theme follows a branch change; the form keeps the fields it built for the
		// earlier branch until the next resume.
		updateTheme();
	}
	
	private void updateTheme() {
		View view;
		// Returns early when the fragment has no view yet or no longer has one.
		if (getView() == null) {
			return;
		}
		ThemeHelper.styleBackground(getActivity(), getView());
		// Only the question layout is styled per item; an id that is not found is skipped.
		int[] ids = new int[] { R.id.questionLayout };
		for (int id : ids) {
			view = getView().findViewById(id);
			if (view != null) {
				ThemeHelper.styleItem(view);
			}
		}
	}

	public void update() {
		fetchData();
	}

	private void fetchData() {
		try {
			// The extra is the question JSON string that QuestionListFragment passes; a malformed
			// string throws JSONException, caught below, and the form is not built.
			question = new JSONObject(getActivity().getIntent().getStringExtra("question"));
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int branchId = sharedPrefs.getInt("branchId", 0);
			((EditText)getView().findViewById(R.id.nameEditText)).setText(sharedPrefs.getString("questionCustomerName", ""));
			// Without a stored branch the question text and dynamic inputs are not built, and the
			// input fields keep their earlier values, which are null on a first visit.
			if (branchId > 0) {
				LinearLayout layout = (LinearLayout) getView().findViewById(R.id.dynamicLayout);
				// Clearing before rebuilding on each resume keeps inputs from being added twice;
				// the add methods then point the fields at the new EditTexts.
				layout.removeAllViews();
				try {
					TextView questionText = (TextView) getView().findViewById(R.id.question);
					questionText.setText(question.getString("name"));
					TextView descriptionText = (TextView) getView().findViewById(R.id.questionDescription);
					descriptionText.setText(question.getString("description"));
					if (question.getBoolean("telephone")) {
						LinearLayout telephoneLayout = (LinearLayout) getView().findViewById(R.id.telephoneLayout);
						((EditText)getView().findViewById(R.id.telephoneEditText)).setText(sharedPrefs.getString("questionCustomerTelephone", ""));
						// Shown only when requested; the layout is not hidden here when the flag
						// is off.
						telephoneLayout.setVisibility(View.VISIBLE);
					}
					if (question.getBoolean("email")) {
						LinearLayout emailLayout = (LinearLayout) getView().findViewById(R.id.emailLayout);
						((EditText)getView().findViewById(R.id.emailEditText)).setText(sharedPrefs.getString("questionCustomerEmail", ""));
						emailLayout.setVisibility(View.VISIBLE);
					}
					// The order of these checks sets the order on screen: date, time, count,
					// single-line text, multi-line text.
					if (question.getBoolean("date")) {
						addDateField(question, layout);
					}
					if (question.getBoolean("time")) {
						addTimeField(question, layout);
					}
					if (question.getBoolean("count")) {
						addCountField(question, layout);
					}
					if (question.getBoolean("textSingle")) {
						addTextSingleField(question, layout);
					}
					if (question.getBoolean("textMulti")) {
						addTextMultiField(question, layout);
					}
					// Focus goes to the question title, so no input field takes it when the form
					// opens.
					questionText.setFocusableInTouchMode(true);
					questionText.requestFocus();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	private void addTextView(LinearLayout layout, String text) {
		TextView textView = new TextView(getActivity());
		// Bold label placed above each dynamic input.
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setText(text);
		layout.addView(textView);
	}

	private void addDateField(JSONObject question, LinearLayout layout) throws JSONException {
		final String label = question.getString("dateLabel");
		addTextView(layout, label);
		dateEditText = new EditText(getActivity());
		// Not focusable, so a tap opens the picker instead of the keyboard, and the text only
		// comes from the picker.
		dateEditText.setFocusable(false);
		dateEditText.setFocusableInTouchMode(false);
		layout.addView(dateEditText);
		dateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens at the last picked date, or at today before any pick.
				int year = selectedDate.get(Calendar.YEAR);
				int month = selectedDate.get(Calendar.MONTH);
				int day = selectedDate.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int pickedYear, int pickedMonth, int pickedDay) {
						// Only the date fields change; the time of day in selectedDate stays as it
						// was.
						selectedDate.set(pickedYear, pickedMonth, pickedDay);
						// Calendar months count from 0, so pickedMonth 2 shows as 3; the text is
						// day/month/year without padding.
						dateEditText.setText(pickedDay + "/" + (pickedMonth+1) + "/" + pickedYear);
					}
				}, year, month, day);
				dialog.setTitle("Selecteer " + label);
				dialog.show();
			}
		});
	}

	private void addTimeField(JSONObject question, LinearLayout layout) throws JSONException {
		final String label = question.getString("timeLabel");
		addTextView(layout, label);
		timeEditText = new EditText(getActivity());
		// Tap-only input, like the date field.
		timeEditText.setFocusable(false);
		timeEditText.setFocusableInTouchMode(false);
		layout.addView(timeEditText);
		timeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens at the last picked time, or at the current time before any
				// pick.
				int hour = selectedTime.get(Calendar.HOUR_OF_DAY);
				int minute = selectedTime.get(Calendar.MINUTE);
				// The custom dialog snaps the minute to five-minute steps while the user changes
				// it.
				TimePickerDialog dialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker timePicker, int hour, int pickedMinute) {
						selectedTime.set(Calendar.HOUR_OF_DAY, hour);
						selectedTime.set(Calendar.MINUTE, pickedMinute);
						// Minutes are padded to two digits, so hour 9 and minute 7 show as 9:07;
						// hours are not padded.
						timeEditText.setText("" + hour + ":" + (pickedMinute<10?"0"+pickedMinute:pickedMinute));
					}
				}, hour, minute, DateFormat.is24HourFormat(getActivity()));
				dialog.setTitle("Selecteer " + label);
				dialog.show();
			}
		});
	}

	/**
	 * Time picker dialog that rounds the selected minute to steps of five minutes.
	 */
	public class CustomTimePickerDialog extends TimePickerDialog {
		public CustomTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		/**
		 * Set while setCurrentMinute runs, because that change calls onTimeChanged again; the
		 * nested call then skips rounding instead of repeating it.
		 */
		private boolean mIgnoreEvent = false;
		public static final int TIME_PICKER_INTERVAL = 5;

		@Override
		public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
			super.onTimeChanged(timePicker, hour, minute);
			String label;
			try {
				// The title is set again on each change, using the question's time label or tijd
				// when the question has none.
				label = question.getString("timeLabel");
			} catch (JSONException e) {
				e.printStackTrace();
				label = "tijd";
			}
			setTitle("Selecteer " + label);
			if (!mIgnoreEvent) {
				minute = getRoundedMinute(minute);
				mIgnoreEvent = true;
				timePicker.setCurrentMinute(minute);
				mIgnoreEvent = false;
			}
		}

		/**
		 * Multiples of five pass unchanged. Otherwise a minute one above a step moves up to the
		 * next step and any other minute drops to the step below: 6 gives 10, 7 gives 5, 4 gives
		 * 0, 1 gives 5.
		 */
		public int getRoundedMinute(int minute) {
			if (minute % TIME_PICKER_INTERVAL != 0) {
				int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
				minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
				// 56 rounds up to 60, which wraps to 0.
				if (minute == 60)
					minute = 0;
			}
			return minute;
		}
	}

	private void addCountField(JSONObject question, LinearLayout layout) throws JSONException {
		final String label = question.getString("countLabel");
		addTextView(layout, label);
		countEditText = new EditText(getActivity());
		// Asks for a numeric keyboard.
		countEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Only digit keys are accepted, so the text never has a sign or decimal point even though
		// the input type allows a decimal.
		countEditText.setKeyListener(DigitsKeyListener.getInstance("01234567890"));
		countEditText.setSingleLine(true);
		// Nine digits always fit the int that sendQuestion parses.
		countEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });

		layout.addView(countEditText);
	}

	private void addTextSingleField(JSONObject question, LinearLayout layout) throws JSONException {
		final String label = question.getString("textSingleLabel");
		addTextView(layout, label);
		textSingleEditText = new EditText(getActivity());
		// Single-line input; the multi-line field below differs only in this setting and its label
		// key.
		textSingleEditText.setSingleLine(true);
		layout.addView(textSingleEditText);
	}

	private void addTextMultiField(JSONObject question, LinearLayout layout) throws JSONException {
		final String label = question.getString("textMultiLabel");
		addTextView(layout, label);
		textMultiEditText = new EditText(getActivity());
		textMultiEditText.setSingleLine(false);
		layout.addView(textMultiEditText);
	}
}
