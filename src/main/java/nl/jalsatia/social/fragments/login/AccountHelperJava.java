/*
 * Builds the login and logout request body and keeps the signed-in user's data in the app's
 * default shared preferences. createLoginJson reads the stored company id and push registration id
 * and wraps them, with the credentials, under an auth object. After the server accepts a login,
 * handleLogin copies the returned profile and the credentials into preferences and sets
 * loginRegistered. clearLogin removes those same keys and sets the flag to false. All three
 * methods are static and share state only through the default preferences.
 */
package nl.jalsatia.social.fragments.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelperJava {

    /**
     * Result shape: {action: login or logout, auth: {oai, gcmId, usr, pwd}}. With no stored
     * company id, oai is 0. With no stored registration id, gcmId is null, and org.json removes a
     * key put with null, so auth then has no gcmId. A JSONException from a put is logged here
     * instead of thrown, and the caller gets null.
     */
    public static JSONObject createLoginJson(Context context, boolean isLogin, String username, String password) throws JSONException {

        JSONObject json = null;
        try {

            SharedPreferences preferencesOptions = PreferenceManager.getDefaultSharedPreferences(context);
            int companyId = preferencesOptions.getInt("companyId", 0);

            json = new JSONObject();

            if (isLogin) {
                json.put("action", "login");
            } else {
                json.put("action", "logout");
            }
            JSONObject auth = new JSONObject();
            auth.put("oai", companyId);
            auth.put("gcmId", preferencesOptions.getString("gcmRegistrationId", null));
            auth.put("usr", username);
            auth.put("pwd", password);

            json.put("auth", auth);

        } catch (JSONException e) {
            L.e(e);
        }

        return json;
    }

    /**
     * Expects userProfile to hold firstname and lastname: getString throws JSONException when
     * either is missing, and nothing is committed then. telephone, email and externalId are
     * optional, since isNull is true both for a missing key and for JSON null. The email and
     * password arguments are stored as username and password exactly as given; the profile's own
     * email only fills the question default.
     */
    public static void handleLogin(Context context, JSONObject userProfile, String email, String password) throws JSONException {

        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String firstname = userProfile.getString("firstname");
        String lastname = userProfile.getString("lastname");

        String telephone = null;
        String customerEmail = null;
        String externalId = null;

        if (!userProfile.isNull("telephone")) {
            telephone = userProfile.getString("telephone");
        }
        if (!userProfile.isNull("email")) {
            customerEmail = userProfile.getString("email");
        }
        if (!userProfile.isNull("externalId")) {
            externalId = userProfile.getString("externalId");
        }

        preferencesEditor.putString("firstname", firstname);
        preferencesEditor.putString("lastname", lastname);
        preferencesEditor.putString("username", email);
        preferencesEditor.putString("password", password);
        // A null externalId removes any value left from an earlier login, because putString with
        // null acts as a remove.
        preferencesEditor.putString("externalId", externalId);

        preferencesEditor.putBoolean("loginRegistered", true);
        // The full profile is kept as JSON text, including fields that are not copied to keys of
        // their own.
        preferencesEditor.putString("profile", userProfile.toString());

        //set default values when creating a question
        String customerName = (firstname + " " + lastname).trim();
        // Example: firstname "Anna" and lastname "" give "Anna ", which trim turns into "Anna";
        // both empty give "". This key is written on every login, unlike the telephone and email
        // defaults below, which keep an older value when the profile has none or an empty one.
        preferencesEditor.putString("questionCustomerName", customerName);
        if (telephone != null && telephone.length() > 0) {
            preferencesEditor.putString("questionCustomerTelephone", telephone);
        }
        if (customerEmail != null && customerEmail.length() > 0) {
            preferencesEditor.putString("questionCustomerEmail", customerEmail);
        }

        // commit writes synchronously on the calling thread; its boolean result is not checked.
        preferencesEditor.commit();
    }

    /**
     * Undoes handleLogin: putString with null removes firstname, lastname, username, password,
     * externalId and profile, and loginRegistered becomes false. The questionCustomer defaults
     * written at login are left in place.
     */
    public static void clearLogin(Context context) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        preferencesEditor.putString("firstname", null);
        preferencesEditor.putString("lastname", null);
        preferencesEditor.putString("username", null);
        preferencesEditor.putString("password", null);
        preferencesEditor.putBoolean("loginRegistered", false);
        preferencesEditor.putString("externalId", null);
        preferencesEditor.putString("profile", null);
        //TODO clear all (possibly company specific) form fields??

        preferencesEditor.commit();
    }
}
