/*
 * Tests the question list and form, and the lens timer screen. Each test starts the app and stops
 * the server afterwards. The question tests fill the dynamic form fields, send them, and check
 * both the answer dialog and what the server stored. The timer test picks a lens system, a start
 * date and a customer number, then checks the scheduled alarm and the texts shown.
 */
package nl.jalsatia.social.fragments;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.TimerManager;

@RunWith(RobolectricTestRunner.class)
public class QuestionAndTimerTest {
	@Before
	public void setUp() throws Exception {
		start(null, null);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void questionListWithLoginAndMessagesRowsOpensEachScreen() throws Exception {
		Activity a = open("questionlist", null);
		ListView list = list(a);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
		// Without a login the first row offers login, followed by the branch's two questions.
		assertEquals("Inloggen|\nAfspraak maken|Maak een afspraak voor onderhoud.|\nVraag stellen|Stel ons een vraag.|\n", rows(list));
		shadowOf(list).performItemClick(0);
		assertEquals("login", shadowOf(a).getNextStartedActivity().getStringExtra("activity"));
		shadowOf(list).performItemClick(2);
		Intent question = shadowOf(a).getNextStartedActivity();
		assertEquals("question", question.getStringExtra("activity"));
		assertEquals(42, new JSONObject(question.getStringExtra("question")).getInt("id"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loginRegistered", true).putString("firstname", "Jan").putString("lastname", "de Vries").commit();
		// Pausing and resuming makes the list reload with the login now stored, adding a messages
		// row.
		controller.pause().resume();
		TestServer.waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(rows(list).startsWith("Ingelogd als Jan de Vries|\nLees uw berichten|\n"));
		shadowOf(list).performItemClick(1);
		assertEquals("messages", shadowOf(a).getNextStartedActivity().getStringExtra("activity"));
	}

	@Test
	public void questionFormPostsTheAnswersOrShowsTheFailure() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("questionCustomerName", "Jan de Vries").commit();
		Activity list = open("questionlist", null);
		TestServer.waitFor(() -> list(list).getAdapter().getCount() == 3);
		shadowOf(list(list)).performItemClick(1);
		Activity a = next(list);
		EditText name = a.findViewById(R.id.nameEditText);
		// Sending reads the focused field, so a focus is set as typing would give it.
		shadowOf(a).setCurrentFocus(name); // Robolectric keeps the focus the user would give by typing
		// The name is prefilled from questionCustomerName.
		assertEquals("Jan de Vries", name.getText().toString());
		assertEquals("Afspraak maken|Maak een afspraak voor onderhoud.|", texts(a.findViewById(R.id.question)) + texts(a.findViewById(R.id.questionDescription)));
		((EditText) a.findViewById(R.id.telephoneEditText)).setText("06 11 22 33 44");
		((EditText) a.findViewById(R.id.emailEditText)).setText("jan@cyralor.example");
		ViewGroup fields = a.findViewById(R.id.dynamicLayout);
		assertEquals("Gewenste datum||Gewenste tijd||Kenteken||Opmerking||", texts(fields));
		// Children alternate label and field, so indexes 1, 3, 5 and 7 are the inputs.
		fields.getChildAt(1).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, which shows as 15/1/2030.
		date.updateDate(2030, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fields.getChildAt(3).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 10:07 is picked, but the form keeps 10:05, as the 605-minute check below confirms.
		time.updateTime(10, 7);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) fields.getChildAt(5)).setText("12-AB-34");
		((EditText) fields.getChildAt(7)).setText("Budget €25.000 – graag in de ochtend");
		assertEquals("Gewenste datum|15/1/2030|Gewenste tijd|10:05|Kenteken|12-AB-34|Opmerking|Budget €25.000 – graag in de ochtend|", texts(fields));

		name.setText("");
		// An empty name is refused, and nothing reaches the server.
		assertEquals("Bericht niet verzonden.\nProbeer het nog een keer.", send(a));
		assertEquals(0, server.stored("question").length());
		name.setText("Jan de Vries");
		assertEquals("Bericht verzonden.", send(a));
		JSONObject sent = server.stored("question").getJSONObject(0);
		assertEquals("41|101|Jan de Vries|06 11 22 33 44|jan@cyralor.example|12-AB-34|Budget €25.000 – graag in de ochtend", sent.getString("questionId") + "|" + sent.getInt("ownerAddressId") + "|"
				+ sent.getString("name") + "|" + sent.getString("telephone") + "|" + sent.getString("email") + "|" + sent.getString("textSingle") + "|" + sent.getString("textMulti"));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(sent.getLong("date"));
		assertEquals(15, at.get(Calendar.DAY_OF_MONTH));
		at.setTimeInMillis(sent.getLong("time"));
		// 10 * 60 + 5 = 605 minutes after midnight.
		assertEquals(605, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the success dialog closes the form.
		assertTrue(a.isFinishing());
	}

	@Test
	public void countQuestionSendsTheTypedCountAndWithoutABranchTheNameOnly() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 102).putString("questionCustomerName", "Jan de Vries").commit();
		Activity list = open("questionlist", null);
		// Branch 102 has two rows, with the count question second.
		TestServer.waitFor(() -> list(list).getAdapter().getCount() == 2);
		shadowOf(list(list)).performItemClick(1);
		Intent question = shadowOf(list).getNextStartedActivity();
		Activity a = start(question);
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.nameEditText));
		((EditText) ((ViewGroup) a.findViewById(R.id.dynamicLayout)).getChildAt(3)).setText("123456789012");
		assertEquals("Bericht verzonden.", send(a));
		// Only the first nine of the twelve typed digits arrive, 123456789.
		assertEquals(123456789, server.stored("question").getJSONObject(0).getInt("count"));

		// with no branch stored the form shows no question fields
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("branchId", 0).commit();
		Activity none = start(question);
		shadowOf(none).setCurrentFocus(none.findViewById(R.id.nameEditText));
		// Branch 0 gives a form with no fields, so sending fails.
		assertEquals("Bericht niet verzonden.\nProbeer het nog een keer.", send(none));
	}

	@Test
	public void timerScreenSetsTheReminderFromTheStartDateAndCancelsIt() {
		Activity a = open("timer", null);
		assertEquals("Geef start datum op|Lens timer is niet actief.\nKies uw start datum.|Geen lenzen|Geef klantnummer op|", texts(a.findViewById(R.id.timerTextView))
				+ texts(a.findViewById(R.id.nextNotificationTextView)) + texts(a.findViewById(R.id.lenssystemTextView)) + texts(a.findViewById(R.id.customerNumberTextView)));
		a.findViewById(R.id.showLensSystemButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Maand systeem", ((TextView) a.findViewById(R.id.lenssystemTextView)).getText().toString());

		a.findViewById(R.id.showDatePickerButton).performClick();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -10);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The start date is saved at 19:00 on the chosen day.
		start.set(Calendar.HOUR_OF_DAY, 19);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis(), (long) TimerManager.getStartDate(app));
		// The month system schedules its reminder one month after the start.
		start.add(Calendar.MONTH, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(start.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("Uw volgende herinnering is op|" + new SimpleDateFormat("d MMMM yyyy").format(start.getTime()) + " (om 19:00 uur)|",
				texts(a.findViewById(R.id.nextNotificationTextView)) + texts(a.findViewById(R.id.nextNotificationDateTextView)));

		a.findViewById(R.id.showLensSystemButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(2, TimerManager.getLensSystem(app));
		// Choosing item 3 sets lens system 2, and no reminder is left scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		a.findViewById(R.id.showCustomerNumberButton).performClick();
		AlertDialog number = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = find(shadowOf(number).getView(), EditText.class);
		// The period key is ignored, so the number becomes 5678.
		for (int key : new int[] {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8}) {
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5678", ((TextView) a.findViewById(R.id.customerNumberTextView)).getText().toString());
	}

	/** Presses Send and returns the message of the dialog that answers. */
	private static String send(Activity a) {
		// The previous dialog is passed on so the helper can tell the reply apart from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.sendQuestionbutton).performClick();
		return dialog(before);
	}
}
