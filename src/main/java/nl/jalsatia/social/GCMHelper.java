/*
 * Registers the device's Firebase instance token with the server. checkGoogleRegistration asks
 * Firebase for the instance ID asynchronously and, on success, passes the token to
 * sendSocialRegistration. That method saves the token in the default shared preferences and posts
 * a JSON registration record with device details read from the same preferences. Failures in
 * either step are only logged and nothing is retried here.
 */
package nl.jalsatia.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.PostAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHelper {
    public static void sendSocialRegistration(Context context, String regid) {
        PostAsyncTask postAsyncTask = new PostAsyncTask("servlet/registration", null, context);
        JSONObject data = new JSONObject();
        try {
            // The token is stored under gcmRegistrationId whether or not the later post succeeds.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gcmRegistrationId", regid);
            editor.apply();
            data.put("action", "register");
            data.put("id", regid);
            // When no deviceId is stored the value is null, and org.json drops the key instead of
            // sending it; branchId falls back to 0.
            data.put("deviceId", prefs.getString("deviceId", null));
            data.put("deviceType", "Android");
            data.put("deviceVersion", Build.VERSION.RELEASE);
            data.put("deviceModel", L.getDeviceModel());
            data.put("branchId", prefs.getInt("branchId", 0));
            data.put("type", "gcm");
        } catch (JSONException e) {
            // A JSONException is logged and the request is still sent with whatever fields were
            // set before it.
            L.e("", e, "Social");
        }

        postAsyncTask.execute(data);
    }

   public static void checkGoogleRegistration(final Context context) {
        try {
            FirebaseInstanceId.getInstance().getToken();
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // On failure no registration is sent until checkGoogleRegistration is
                            // called again.
                            if (!task.isSuccessful()) {
                                L.e("Firebase getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String regid = task.getResult().getToken();

                            L.i("Firebase current token: " + regid);
                            sendSocialRegistration(context, regid);
                        }
                    });

        } catch (Exception e) {
            L.e("GCM registration error", e);
        }
    }

}
