/*
 * A logging facade that writes to the Android log under the tag "Social". Its error methods and
 * the "s"-suffixed methods also post a JSON record to "servlet/api/log" through
 * PostAsyncWithResponseTask. setContext must have been called before any sending method, because
 * send reads preferences and builds the task from that static context. If sending throws for any
 * reason, the exception is caught and written only to the local log. Each record carries the
 * level, tag, message, device details, stored ids and a millisecond timestamp.
 */
package nl.jalsatia.social.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import nl.jalsatia.social.network.PostAsyncWithResponseTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class L {

    /**
     * Shared by every send call. It stays null until setContext runs.
     */
    private static Context context;

    public static void setContext(Context context){
        L.context = context;
    }

    public static void i(String message){
        Log.i("Social", message);
    }

    /**
     * Writes locally at debug level but sends the record with level "Info". A null message is
     * logged as "null" and sent as given.
     */
    public static void is(String message, String tag){
        Log.d("Social", (message == null? "null" : message));
        send("Info", tag, message);
    }

    public static void d(String message){
        Log.d("Social", (message == null? "null" : message));
    }

    public static void ds(String message, String tag){
        Log.d("Social", (message == null? "null" : message));
        send("Debug", tag, message);
    }

    public static void d(JSONObject obj){
        d("", obj);
    }

    /**
     * toString(3) pretty-prints the JSON with a three-space indent. A null object is replaced by
     * the text "json object is null".
     */
    public static void d(String message, JSONObject obj){
        try {
            Log.d("Social", message + (obj != null ? obj.toString(3) : "json object is null"));
        } catch (JSONException e) {
            e("Could not log json debug", e);
        }
    }

    public static void d(JSONArray array){
        d("", array);
    }

    public static void d(String message, JSONArray array){
        try {
            Log.d("Social", message + (array != null ? array.toString(3) : "json array is null"));
        } catch (JSONException e) {
            e("Could not log json debug", e);
        }
    }

    public static void v(String message){
        Log.v("Social", (message == null? "null" : message));
    }

    public static void v(String message, JSONObject obj){
        try {
            Log.v("Social", message + (obj != null ? obj.toString(3) : "json object is null"));
        } catch (JSONException e) {
            e("Could not log json debug", e);
        }
    }

    public static void e(String message){
        e(message, null, null);
    }

    public static void e(Throwable e){
        e("", e, null);
    }

    public static void e(String message, Throwable e){
        e(message, e, null);
    }

    /**
     * Every e overload ends here, so each error is both logged locally and sent. When a throwable
     * is present, its full stack trace is appended after a newline. The overloads pass a null tag.
     */
    public static void e(String message, Throwable e, String tag){
        Log.e("Social", message, e);
        String stackTrace = "";
        if(e != null) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            stackTrace = "\n" + errors.toString();
        }
        send("Error", tag, message + stackTrace);
    }

    /**
     * A failure inside send is reported with Log.e directly rather than with e(), so a failing
     * send cannot call itself again.
     */
    private static void send(String level, String tag, String message) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject data = new JSONObject();
            data.put("action", "log");
            data.put("gcmId", preferences.getString("gcmRegistrationId", null));
            data.put("nativeId", preferences.getInt("branchId", 0));
            data.put("level", level);
            data.put("tag", tag);
            data.put("message", message);
            data.put("deviceType", "Android");
            data.put("deviceVersion", Build.VERSION.RELEASE);
            data.put("deviceModel", getDeviceModel());
            data.put("datetime", Calendar.getInstance().getTimeInMillis());
            PostAsyncWithResponseTask postTask = new PostAsyncWithResponseTask("servlet/api/log", null, context, true, false);
            postTask.execute(data);
        } catch (Exception e) {
            Log.e("Social", "", e);
        }
    }

    /**
     * The manufacturer is prefixed only when the model does not already start with it, using a
     * case-sensitive check. For example, "acme" with "X1" gives "Acme X1", and "acme" with "acme
     * X1" also gives "Acme X1".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and keeps the rest. A null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
