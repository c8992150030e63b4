/*
 * Keeps a lens system code and a start date in default shared preferences and derives from them
 * how many reminder periods have begun and when the next reminder falls. getNotificationCount
 * counts periods from the start date up to now, and getNotificationDate adds that count of periods
 * to the start date, so both depend on the same two keys. setLensSystem with code 2 removes the
 * start date and resets the stored count to 0.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

public class TimerManager {

    /**
     * Preference keys shared by the getters and setters below; getNotificationDate reads the same
     * lens system key through a literal string.
     */
    private static String LENSSYSTEM = "lenssystem";
    private static String NOTIFICATIONCOUNT = "numberOfNotifications";
    private static String STARTDATE = "startdate";

    private TimerManager() {

    }

    public static int getNotificationCount(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing start date reads as 0, which skips all counting and yields 0.
        Long date = getStartDate(context);
        if(date > 0) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(date);
            Calendar today = Calendar.getInstance();

            if (start.before(today)) {

                // For the yearly system the count is 1 as soon as the start date has passed.
                if (getLensSystem(context) == 1)
                    return 1;

                if (preferences.getInt(LENSSYSTEM, 2) == 0) {

                    // Counts calendar months, then adds one when today is past the same day in the
                    // current month; for example start 15 January and today 20 March give 2, plus
                    // 1 because 15 March is before 20 March, so 3; on 10 March the result stays 2.
                    int numberOfMonths = (today.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + today.get(Calendar.MONTH) - start.get(Calendar.MONTH);
                    Calendar total = (Calendar) start.clone();
                    total.add(Calendar.MONTH, numberOfMonths);
                    if (total.before(today)) {
                        numberOfMonths++;
                    }
                    return numberOfMonths;

                } else if (preferences.getInt(LENSSYSTEM, 2) == 3) {
                    // For example 30 days gives 30 / 14 = 2, plus 1 = 3, so the first period
                    // already counts on the start day.
                    return (int) (getDaysBetween(start, today) / 14) + 1;
                }
            } else {
                // A start date in the future gives 0; a start exactly equal to now in milliseconds
                // gives 1.
                if (start.getTimeInMillis() == today.getTimeInMillis())
                    return 1;
            }
        }
        return 0;
    }

    public static void setNotificationCount(Context context, int numberOfNotifications)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(NOTIFICATIONCOUNT, numberOfNotifications);
        editor.commit();
    }

    public static int getLensSystem(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getInt(LENSSYSTEM, 2);
    }

    public static void setLensSystem(Context context, int lensSystem)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LENSSYSTEM, lensSystem);

        //0 is by month, 3 is by two weeks, 1 is by year and 2 is not set.
        if(lensSystem == 2)
        {
            editor.remove(STARTDATE);
            // The count is committed through its own editor before this editor commits.
            TimerManager.setNotificationCount(context, 0);
        }
        editor.commit();
    }

    public static Long getStartDate(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Autoboxed to Long; 0 means no start date is stored.
        return preferences.getLong(STARTDATE, 0);
    }

    public static void setStartDate(Context context, Calendar startDate)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if(startDate != null) {
            editor.putLong(STARTDATE, startDate.getTimeInMillis());
        }
        else
        {
            editor.remove(STARTDATE);
        }
        editor.commit();
    }

    public static Long getNotificationDate(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar today = Calendar.getInstance();
        Long date = TimerManager.getStartDate(context);
        if(date > 0)
        {
            // Moves the start date forward by the current count of periods; for example monthly
            // with start 15 January and count 3 gives 15 April, while yearly always adds one year.
            // Without a start date the current time is returned.
            today.setTimeInMillis(date);

            if(TimerManager.getLensSystem(context) == 1)
            {
                today.add(Calendar.YEAR, 1);
            }
            else {
                if (preferences.getInt("lenssystem", 2) == 0) {
                    today.add(Calendar.MONTH, TimerManager.getNotificationCount(context));
                } else if (preferences.getInt("lenssystem", 2) == 3) {
                    today.add(Calendar.DAY_OF_YEAR, 14 * TimerManager.getNotificationCount(context));
                }
            }
        }

        return today.getTimeInMillis();
    }

    private static long getDaysBetween(final Calendar start, final Calendar end) {
        // Integer division drops partial days, so 13.9 days counts as 13.
        return (end.getTimeInMillis() - start.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
    }
}
