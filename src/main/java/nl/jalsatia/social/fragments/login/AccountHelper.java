/*
 * Static helpers that build the login or logout request body and save or wipe the login state in
 * the default SharedPreferences, under the same keys AccountFragment reads and writes.
 */
package nl.jalsatia.social.fragments.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper {
	/**
	 * Nests the company id, push id and credentials under "auth" as oai, gcmId, usr and pwd. A
	 * null stored gcmRegistrationId removes gcmId from the body. Exceptions are logged and the
	 * object built so far is returned.
	 */
	public static JSONObject createLoginJson(Context context, boolean login, String username, String password) {
		JSONObject json = null;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int companyId = settings.getInt("companyId", 0);
			
			json = new JSONObject();
			json.put("action", login ? "login" : "logout");
			
			JSONObject authJson = new JSONObject();
			authJson.put("oai", companyId);
			authJson.put("gcmId", settings.getString("gcmRegistrationId", null));
			authJson.put("usr", username);
			authJson.put("pwd", password);
			json.put("auth", authJson);
		} catch(Exception e) {
			L.e(e);
		}
		return json;
	}
	
	/**
	 * Stores the login response whole as "profile", which AccountFragment later uses as its
	 * starting document. The isNull check keeps a JSON null externalId as a real null, since
	 * optString would return the text "null".
	 */
	public static void handleLogin(Context context, JSONObject json, String username, String password) throws JSONException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("firstname", json.optString("firstname"));
		editor.putString("lastname", json.optString("lastname"));
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("externalId", json.isNull("externalId") ? null : json.optString("externalId"));
		editor.putBoolean("loginRegistered", true);
		editor.putString("profile", json.toString());
		editor.putString("questionCustomerName", (json.optString("firstname") + " " + json.optString("lastname")).trim());
		if(!json.isNull("telephone") && json.optString("telephone").length() > 0) {
			editor.putString("questionCustomerTelephone", json.optString("telephone"));
		}
		if(!json.isNull("email") && json.optString("email").length() > 0) {
			editor.putString("questionCustomerEmail", json.optString("email"));
		}
		editor.commit();
	}
	
	/**
	 * Clears the same credential and profile keys handleLogin writes. Putting null into the editor
	 * removes each key. The questionCustomer entries and loginRegisteredFirstTime are left as they
	 * are.
	 */
	public static void clearLogin(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("firstname", null);
		editor.putString("lastname", null);
		editor.putString("username", null);
		editor.putString("password", null);
		editor.putBoolean("loginRegistered", false);
		editor.putString("externalId", null);
		editor.putString("profile", null);
		editor.commit();
	}
}
