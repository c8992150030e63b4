/*
 * Tests TimerManager's reminder schedule per lens system and the Alarm that posts the replace or
 * order notification. start() stores a lens system and a start date the way the timer screen does.
 * reminder() reads the stored reminder count and date. fire() sets the alarm, fires it and reads
 * back the notification.
 */
package nl.jalsatia.social.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import nl.cyralor.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LensTimerTest {
	/**
	 * Shared with TimerManager and Alarm, which keep their data through this context.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Stores the lens system and a start date the given time ago (or ahead), as the timer screen does. */
	private Calendar start(int lensSystem, int field, int amount) {
		// The start is shifted by the given amount and then put one more hour back.
		Calendar start = Calendar.getInstance();
		start.add(field, amount);
		start.add(Calendar.HOUR_OF_DAY, -1);
		TimerManager.setLensSystem(app, lensSystem);
		TimerManager.setStartDate(app, start);
		return start;
	}

	private String reminder(Calendar start, int field, int amount) {
		Calendar next = (Calendar) start.clone();
		next.add(field, amount);
		// Gives "count difference", where the difference is the stored reminder date minus start +
		// interval in milliseconds. A 0 means the reminder falls exactly one interval after the
		// start.
		return TimerManager.getNotificationCount(app) + " " + (TimerManager.getNotificationDate(app) - next.getTimeInMillis());
	}

	@Test
	public void remindersCountPerLensSystem() {
		assertEquals(0, TimerManager.getNotificationCount(app));
		Calendar start = start(0, Calendar.DAY_OF_MONTH, -70);
		// System 0, started 70 days ago: count 3, with the next reminder 3 months after the start.
		assertEquals("3 0", reminder(start, Calendar.MONTH, 3));
		start = start(3, Calendar.DAY_OF_MONTH, -20);
		// System 3, started 20 days ago: count 2, due 28 days after the start.
		assertEquals("2 0", reminder(start, Calendar.DAY_OF_MONTH, 28));
		start = start(1, Calendar.DAY_OF_MONTH, -20);
		// System 1, started 20 days ago: count 1, due a year after the start.
		assertEquals("1 0", reminder(start, Calendar.YEAR, 1));
		start = start(0, Calendar.DAY_OF_MONTH, 2);
		// A start 2 days ahead gives count 0 and a reminder date equal to the start itself.
		assertEquals("0 0", reminder(start, Calendar.MONTH, 0));
		TimerManager.setLensSystem(app, 2);
		// Changing the lens system clears the start date to 0.
		assertEquals(0, (long) TimerManager.getStartDate(app));
	}

	@Test
	public void firedAlarmNotifiesReplaceOrOrderAndSetsTheNextAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// 70 days into system 0 gives "Lenzen vervangen", and tapping it opens MainActivity.
		assertEquals("Lenzen vervangen", fire(alarms, start(0, Calendar.DAY_OF_MONTH, -70)));
		Intent tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// A start 5 months back gives "Lenzen bestellen", and its tap intent carries the order
		// flag.
		assertEquals("Lenzen bestellen", fire(alarms, start(0, Calendar.MONTH, -5)));
		tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("lensTimerNotificationOrder", false));
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		// After that alarm, the start date is set to today at noon.
		assertEquals(noon.getTimeInMillis(), (long) TimerManager.getStartDate(app));
	}

	/** Sets the alarm, fires it as the device would, and returns the title of the notification it posts. */
	private String fire(ShadowAlarmManager alarms, Calendar start) {
		// After the scheduled alarm fires and the main looper is drained, the next alarm must sit
		// at the new reminder date. The title is read from notification id 0.
		Alarm.setAlarm(app);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((long) TimerManager.getNotificationDate(app), alarms.peekNextScheduledAlarm().triggerAtTime);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n.extras.getString(Notification.EXTRA_TITLE);
	}
}
