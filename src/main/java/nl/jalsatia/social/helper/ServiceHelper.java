package nl.jalsatia.social.helper;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceHelper {

    /**
     * True when a service of the given class runs in this app. Since Android 8 the system lists
     * only the caller's own services, which is all this is used for.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
