/*
 * Creates Android notification channels, using the id "default" and the name "Notificaties" when
 * either argument is null. Below API level 26 it returns without doing anything, because
 * notification channels only exist from Android 8.0 on.
 */
package nl.jalsatia.social.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class SocialFirebaseHelper {

    public static void createDefaultNotificationChannel(Context context) {
        createNotificationChannel(context, "default", "Notificaties");
    }

    public static void createNotificationChannel(Context context, String id, String title) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        if (id == null) {
            id = "default";
        }

        if (title == null) {
            title = "Notificaties";
        }

        // Every channel made here gets default importance, vibration and the same description,
        // whatever id or title was passed.
        NotificationChannel mChannel = new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("Default channel");
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);
    }

}
