/*
 * Receives Firebase Cloud Messaging callbacks and turns them into device registration, stored
 * flags, cart refreshes and system notifications. A new token is saved in the default shared
 * preferences and posted with device details to the registration servlet. Each incoming data
 * message first ensures the "default" notification channel exists, then branches on its "action"
 * value. Information notifications may fetch a large-icon image asynchronously and post only once
 * the fetch returns; message and voucher notifications post at once with the launcher icon. Both
 * kinds open the app's MainActivity, resolved by class name from the publish info package.
 */
package nl.jalsatia.social.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import java.io.IOException;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.PublishInfoManager;
import nl.jalsatia.social.network.DataRequest;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Firebase calls this whenever the registration token changes, so the server registration is
     * redone each time a new token is issued.
     */
    @Override public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);

        L.d("New firebase token: " + firebaseToken);

        JSONObject data = new JSONObject();

        try {
            // The token is saved before the request is sent, so it stays stored even when building
            // the JSON or posting it throws.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("gcmRegistrationId", firebaseToken);
            editor.apply();

            data.put("action", "register");
            data.put("id", firebaseToken);
            // deviceId and branchId come from preferences written elsewhere; a missing branchId is
            // sent as 0.
            data.put("deviceId", settings.getString("deviceId", null));
            data.put("deviceType", "Android");
            data.put("deviceVersion", Build.VERSION.RELEASE);
            data.put("deviceModel", L.getDeviceModel());
            data.put("branchId", settings.getInt("branchId", 0));
            data.put("type", "gcm");

            DataRequest dataRequest = new DataRequest(getApplicationContext());
            // Both failure paths, malformed JSON and a network IOException, are only logged, and
            // no retry is scheduled here.
            dataRequest.post("servlet/registration", data.toString());
        } catch (JSONException e) {
            L.e("SocialFirebaseMessagingService.onNewToken", e, "Social");
        } catch (IOException e) {
            L.e("SocialFirebaseMessagingService.onNewToken", e, "Social");
        }
    }

    /**
     * Only the data payload is read; an action that matches none of the branches below is logged
     * and otherwise ignored.
     */
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String action = data.get("action");

        Log.i("Social", "Firebase Message received with action: " + action);

        // Runs before any branch so that the "default" channel the builders below target exists on
        // API 26 and up.
        SocialFirebaseHelper.createDefaultNotificationChannel(this);

        if ("new_information_available".equals(action)) {
            notifyNewInformation(data);
        }

        else if ("registered".equals(action)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            // Records that the server confirmed the registration sent by onNewToken.
            editor.putBoolean("gcmRegisteredAtSocialServer", true);
            editor.apply();
        }

        else if ("message".equals(action) || "voucher".equals(action)) {
            notifyNewMessage(data.get("title"), data.get("message"), action);
        }

        else if ("update-cart".equals(action)) {
            // getInstance(null) may yield null, so the cart is refreshed only when a manager
            // already exists.
            CartManager cartManager = CartManager.getInstance(null);
            if (cartManager != null) {
                cartManager.refresh();
            }
        }
    }

    /**
     * Builds and posts a notification for new information, using the information id as the
     * notification id, so a later message with the same id replaces the earlier one.
     */
    private void notifyNewInformation(Map<String,String> data) {

        // parseInt throws NumberFormatException when "id" is absent or not numeric, and nothing
        // here catches it.
        final int informationId = Integer.parseInt(data.get("id"));
        // With a "text" key, title = description and body = text; without one, body = description
        // and title is "Nieuwe informatie" for type "information", otherwise "Nieuws".
        String title = "information".equals(data.get("type")) ? "Nieuwe informatie" : "Nieuws";

        if (data.containsKey("text")) {
            title = data.get("description");
        }

        String text = data.get(data.containsKey("text") ? "text" : "description");

        final int imageId;

        // A missing or empty imageId becomes 0, which selects the launcher icon path below instead
        // of an image request.
        String sImageId = data.get("imageId");
        if (sImageId != null && sImageId.length() > 0) {
            imageId = Integer.parseInt(sImageId);
        } else {
            imageId = 0;
        }

        // Set title / text
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder and manager are final because the anonymous image callback reads them after
        // this method has returned.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(soundUri)
                ;

        Class<?> mainActivity = null;
        // If the class is not found, mainActivity stays null and only a stack trace is printed.
        try {mainActivity = Class.forName(PublishInfoManager.getInstance(getApplicationContext()).getPackageName() + ".MainActivity");} catch (ClassNotFoundException e) {e.printStackTrace();}
        Intent intent = new Intent(getApplicationContext(), mainActivity);
        intent.setAction("ShowInformation" + informationId);  // action is needed to clear the pending intent's data (otherwise the old id will be used)
        intent.putExtra("id", informationId);
        // The request code is always 0, so separate notifications rely on their different actions
        // to get separate PendingIntents.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        if (imageId == 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            notificationManager.notify(informationId, builder.build());
        }
        else {
            // The notification is posted from the callback, after the image request finishes, not
            // from this method.
            RequestImageAsyncTask imageRequest = new RequestImageAsyncTask(new RequestDataHandler() {
                @Override public void update(Object response) {
                    Bitmap bitmap = (Bitmap)response;
                    // A null bitmap still posts the notification, just without a large icon.
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                    notificationManager.notify(informationId, builder.build());
                }
            }, this);
            // Asks for image imageId sized to 70 dp, converted to pixels for this device's
            // density.
            imageRequest.setRequest(imageId, ViewHelper.scaleDPtoPixel(this, 70));
            imageRequest.execute();
        }
    }

    /**
     * Posts a notification for a "message" or "voucher" push, passing the title and text on to the
     * activity as extras.
     */
    private void notifyNewMessage(String title, String text, String type) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(soundUri)
                ;

        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));

        Class<?> mainActivity = null;
        try {mainActivity = Class.forName(PublishInfoManager.getInstance(getApplicationContext()).getPackageName() + ".MainActivity");} catch (ClassNotFoundException e) {e.printStackTrace();}

        // Math.random() returns values in [0, 1), so the id falls in [0, Integer.MAX_VALUE) and
        // each message normally gets its own notification slot.
        int messageId = (int)(Math.random() * Integer.MAX_VALUE);

        Intent intent = new Intent(getApplicationContext(), mainActivity);
        // The type is part of the action, giving for example "Showvoucher123", so the activity can
        // tell message and voucher taps apart.
        intent.setAction("Show" + type + messageId);  // action is needed to clear the pending intent's data (otherwise the old id will be used)
        intent.putExtra("id", messageId);
        intent.putExtra("message", text);
        intent.putExtra("title", title);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        // The same random id keys both the notification and the intent's "id" extra.
        notificationManager.notify(messageId, builder.build());

    }

}
