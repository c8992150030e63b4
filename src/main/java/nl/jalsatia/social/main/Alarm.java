/*
 * Handles the lens-timer alarm broadcast. On each firing it reads the lens system and notification
 * count from TimerManager and chooses between an order reminder and a replace reminder. It then
 * updates the stored count or start date, schedules the next alarm and posts a notification.
 * setAlarm and cancelAlarm build the same broadcast PendingIntent (this class, request code 0, no
 * extras), so cancelAlarm removes whatever setAlarm last scheduled. onReceive calls setAlarm only
 * after the stored state has changed, so the next alarm uses the updated values.
 */
package nl.jalsatia.social.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.firebase.SocialFirebaseHelper;

public class Alarm extends BroadcastReceiver 
{
    /**
     * Holds a partial wake lock from the start of the work until the notification is posted, so
     * the device stays awake while the broadcast is handled.
     */
    public void onReceive(Context context, Intent intent) 
    {
    	int lensSystem = TimerManager.getLensSystem(context.getApplicationContext());
    	int notificationCount = TimerManager.getNotificationCount(context.getApplicationContext());
    	
    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "social:Alarm");
        wl.acquire();

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
    	
        int icon = R.drawable.ic_tab_timer;
        String message = "";
        String contentTitle = "Lenzen vervangen";
        // Selects the order title; the same condition chooses the branch below. Example: with
        // system 0 and a count of 4, the replace path runs and stores 5; on the next firing 5 >= 5
        // selects ordering and resets the count. System 3 switches at 11, and system 1 orders on
        // every firing.
        if (lensSystem == 1 || 
        		(lensSystem == 0 && notificationCount >= 5) ||
        		(lensSystem == 3 && notificationCount >= 11))
        {
        	contentTitle = "Lenzen bestellen";
        }
        long when = System.currentTimeMillis();   // notification time  
        PendingIntent contentIntent = null;
        if (lensSystem == 1 || 
        		(lensSystem == 0 && notificationCount >= 5) ||
        		(lensSystem == 3 && notificationCount >= 11))
        {
        	// notification
        	Class<?> c = null;
			try 
			{
				// Resolves the launch activity by name inside the app's own package, so the
				// reminder opens that screen.
				c = Class.forName(context.getPackageName() + ".MainActivity");
			} 
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
        	Intent notificationIntent = new Intent(context.getApplicationContext(), c);
        	// The extra tells the opened activity that this was an order reminder, as opposed to
        	// the replace extra used below.
        	notificationIntent.putExtra("lensTimerNotificationOrder", true);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    		// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
    		// updated in place. Its extras are therefore replaced rather than kept from an earlier
    		// reminder.
    		contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		message = "Het is tijd om nieuwe lenzen te bestellen.";
    		
    		// next notification/timer
    		Calendar cal = Calendar.getInstance();
    		cal.set(Calendar.HOUR_OF_DAY, 12);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);	
    		cal.set(Calendar.MILLISECOND, 0);
    		TimerManager.setNotificationCount(context.getApplicationContext(), 0);
    		TimerManager.setStartDate(context.getApplicationContext(), cal);
        }
        else if (lensSystem != 2)
        {
        	// notification
        	Class<?> c = null;
			try 
			{
				c = Class.forName(context.getPackageName() + ".MainActivity");
			} 
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
        	Intent notificationIntent = new Intent(context.getApplicationContext(), c);
        	notificationIntent.putExtra("lensTimerNotification", true);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    		contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		message = "Het is tijd om uw lenzen te vervangen.";	
    		
    		// Counts one more replace reminder since the last order reminder; this is the value
    		// compared with 5 or 11 on the next firing.
    		TimerManager.setNotificationCount(context.getApplicationContext(), notificationCount + 1);
        }
        
        // Runs after the count and start date are stored, so the next alarm time is read from the
        // updated state.
        setAlarm(context);
		
		// The channel is created before the builder uses the "default" channel id, which newer
		// Android releases need for the notification to appear.
		SocialFirebaseHelper.createDefaultNotificationChannel(context);

		Notification notification = new NotificationCompat.Builder(context, "default")
				.setAutoCancel(true)
				.setContentText(message)
				.setWhen(when)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(contentTitle)
				.setContentIntent(contentIntent)
				.build();
               
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The id is fixed at 0, so each reminder replaces the previous one instead of stacking.
        manager.notify(0, notification); 
        
        wl.release();
	}

	public static void setAlarm(Context context)
	{	
		// Nothing is scheduled for lens system 2, or when no start date is stored (zero or
		// negative).
		if (TimerManager.getLensSystem(context.getApplicationContext()) == 2 || TimerManager.getStartDate(context.getApplicationContext()) <= 0)
		{
			return;
		}
		
		final SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy HH:mm:ss");
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent i = new Intent(context, Alarm.class);
    	// The intent carries only the component and the flags are 0, matching cancelAlarm, so both
    	// address one PendingIntent. AlarmManager.set replaces any earlier alarm for it, and
    	// RTC_WAKEUP wakes the device at that wall-clock time.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
    	am.set(AlarmManager.RTC_WAKEUP, TimerManager.getNotificationDate(context.getApplicationContext()), pendingIntent);
	}
	
	public static void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, Alarm.class);
        // Must build an intent equal to the one in setAlarm (same class, request code 0) for
        // cancel to find the pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
