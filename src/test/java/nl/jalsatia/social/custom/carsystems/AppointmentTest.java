/*
 * Runs the car-service appointment wizard page by page against the server, using the launch,
 * login, open, next, find and shown helpers from Screens. setUp launches branch 101 and logs in as
 * jan, so each test starts as a registered user; tearDown stops the server. pick, tap and tapDay
 * act as the user does on a list row or a day cell of CalendarView. The tests check both the
 * messages shown and the appointments the server stored.
 */
package nl.jalsatia.social.custom.carsystems;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Calendar;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.views.CalendarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
	/**
	 * This one class name is used both to open the first page and as the action handed to
	 * ActionHelper.
	 */
	private static final String PAGE1 = "nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = launch(101);
		login("jan", "geheim");
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Waits for the list of a wizard page, ticks the row with the given name and goes on. */
	static Activity pick(Activity page, String name) throws Exception {
		// A row is found by its text, and the grandparent of the text view is taken as the
		// ListView; its position is what performItemClick needs. Pressing "Volgende" then starts
		// the next page, which next(page) returns.
		View root = page.findViewById(R.id.mainContent);
		TestServer.waitFor(() -> find(root, name) != null);
		ListView list = (ListView) find(root, name).getParent().getParent();
		int pos = list.getPositionForView(find(root, name));
		list.performItemClick(list.getChildAt(pos), pos, pos);
		find(root, "Volgende").performClick();
		return next(page);
	}

	static void tap(View view, float x, float y) {
		// A down and an up event at the same time and place make one tap; both share the down time
		// t.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a day of the shown month in the grid, as CalendarView draws it (Monday first). */
	static void tapDay(CalendarView view, Calendar month, int day) {
		Calendar first = (Calendar) month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Turns Calendar's Sunday=1..Saturday=7 into a Monday-first column: Monday (2) gives
		// (2+5)%7=0, Sunday (1) gives 6.
		int firstCol = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// The top eighth is the header, and the rest is split into seven rows whose first holds
		// weekday names, so day cells start one row down; for an 800 by 700 view, header, ch and
		// cw are each 100.
		float header = view.getHeight() / 8;
		float cw = view.getWidth() / 7f;
		float ch = (view.getHeight() - header) / 7f;
		// Example: a month that starts on Wednesday has firstCol 2, so day 10 is cell 11, in
		// column 4 of week row 1, tapped at x=4.5*cw and y=header+2.5*ch.
		int cell = firstCol + day - 1;
		tap(view, (cell % 7) * cw + cw / 2, header + (cell / 7 + 1) * ch + ch / 2);
	}

	@Test
	public void booksAFreeDayAndTimeThroughTheFourPages() throws Exception {
		Activity page1 = open(PAGE1, null);
		assertEquals("12-AB-34", ((Spinner) page1.findViewById(R.id.spinner)).getSelectedItem().toString());
		page1.findViewById(R.id.buttonNext).performClick();
		// Page 1 only moves on once the plate lookup answers, so the wait comes before next()
		// reads the started activity.
		TestServer.waitFor(() -> shadowOf(page1).peekNextStartedActivity() != null);
		Activity page3 = pick(next(page1), "APK keuring");
		Activity page4 = pick(page3, "Leenauto");

		CalendarView calendar = page4.findViewById(R.id.calendarView);
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, 1);
		// Drawing once lays out the grid before any tap; the tap 5 pixels in from the top-right
		// corner lands in the header and moves the view one month ahead, matching month.
		calendar.draw(new Canvas(Bitmap.createBitmap(calendar.getWidth(), calendar.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(calendar, calendar.getWidth() - 5, 5);
		// the first Sunday of next month is closed, the Monday after it is free
		month.set(Calendar.DAY_OF_MONTH, 1);
		while (month.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			month.add(Calendar.DAY_OF_MONTH, 1);
		}
		int sunday = month.get(Calendar.DAY_OF_MONTH);
		// The tap is repeated inside waitFor because the new month's availability arrives from the
		// server; the loop ends as soon as a selection sticks.
		TestServer.waitFor(() -> {
			tapDay(calendar, month, sunday + 1);
			return calendar.getSelectedDate() != null;
		});
		// Tapping the closed Sunday leaves the Monday selection unchanged.
		tapDay(calendar, month, sunday);
		assertEquals(sunday + 1, calendar.getSelectedDate().get(Calendar.DAY_OF_MONTH));

		page4.findViewById(R.id.editTextTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(10, 30);
		// The positive button writes the picked time into the field as HH:mm.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("10:30", ((EditText) page4.findViewById(R.id.editTextTime)).getText().toString());
		((EditText) page4.findViewById(R.id.editText)).setText("Graag ook de ruitenwissers");
		page4.findViewById(R.id.buttonNext).performClick();
		TestServer.waitFor(() -> shown("Bedankt! Uw afspraak wordt per mail bevestigd."));
		// The stored appointment holds what the pages sent: the time from the dialog, the plate
		// from page 1, the activity from page 3 and the transport from page 4.
		JSONObject booked = server.state().getJSONObject("carsystems").getJSONArray("appointments").getJSONObject(0);
		assertEquals("10:30", booked.getString("time"));
		assertEquals("12-AB-34", booked.getString("kenteken"));
		assertEquals("APK keuring", booked.getJSONArray("activities").getJSONObject(0).getString("Name"));
		assertEquals("Leenauto", booked.getJSONObject("replacement_transport").getString("Name"));

		// the same day and time again is taken
		page4.findViewById(R.id.buttonNext).performClick();
		TestServer.waitFor(() -> shown("Probeer het nog een keer."));
		// The count is still one, so the second identical booking was refused.
		assertEquals(1, server.state().getJSONObject("carsystems").getJSONArray("appointments").length());

		// the transport page made anew shows none ticked and does not go on with the earlier one
		View again = start(page3.getIntent()).findViewById(R.id.mainContent);
		TestServer.waitFor(() -> find(again, "Leenauto") != null);
		// Going on without ticking a row must show the prompt rather than reuse Leenauto from the
		// earlier pass.
		find(again, "Volgende").performClick();
		TestServer.waitFor(() -> shown("Graag het vervangende vervoer selecteren."));
	}

	@Test
	public void anUnknownPlateShowsTheServersAnswer() throws Exception {
		Activity page1 = open(PAGE1, null);
		((EditText) page1.findViewById(R.id.editText)).setText("99ZZ9");
		// The field formats the plate as it is typed: 99ZZ9 becomes 99-ZZ-9.
		assertEquals("99-ZZ-9", ((EditText) page1.findViewById(R.id.editText)).getText().toString());
		page1.findViewById(R.id.buttonNext).performClick();
		TestServer.waitFor(() -> shown("Kenteken gegevens niet gevonden"));
		// No next page starts when the server reports the plate as unknown.
		assertNull(shadowOf(page1).getNextStartedActivity());
	}

	@Test
	public void opensForARegisteredUserOnly() throws Exception {
		AccountHelper.clearLogin(main);
		// Without a login, the action only shows "Niet geregistreerd". After logging in again, it
		// starts an activity whose "activity" extra is the page's class name.
		ActionHelper.performAction(main, PAGE1);
		TestServer.waitFor(() -> shown("Niet geregistreerd"));
		assertNull(shadowOf(main).getNextStartedActivity());
		login("jan", "geheim");
		ActionHelper.performAction(main, PAGE1);
		assertEquals(PAGE1, shadowOf(main).getNextStartedActivity().getStringExtra("activity"));
	}
}
