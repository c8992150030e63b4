/*
 * Reads the raw publish_info JSON resource once and shares it through a lazily created static
 * instance, so the Context passed to getInstance is used only on the first call. Lookups give
 * false or null when the resource gave no JSON, and destroy() drops the instance so the next
 * getInstance reads the resource again.
 */
package nl.jalsatia.social.main;

import android.content.Context;

import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.IOUtils;

import org.json.JSONObject;

public class PublishInfoManager {
	private JSONObject json = null;
	private	static	PublishInfoManager	instance;
	
	private PublishInfoManager(Context context) {
		json=IOUtils.readJsonFile(context, R.raw.publish_info);
	}
	
	public static PublishInfoManager getInstance(Context context) {
		if (instance==null){
			instance=new PublishInfoManager(context);
		}
		return instance;
	}
	
	public void destroy(){
		instance=null;
	}
	
	public JSONObject getJson(){
		return json;
	}
	
	private boolean getBool(String key) {
		boolean	result=false;

		if (json!=null){
			result=json.optBoolean(key);
		}

		return result;
	}
	
	/**
	 * With JSON loaded, a missing key gives an empty string from optString; null comes only when
	 * no JSON was read.
	 */
	public String getString(String key) {
		String result = null;
	
		if(json != null) {
			result = json.optString(key);
		}
		
		return result;
	}

	private	JSONObject	getJSONObject(String key){
		JSONObject	result	=null;
		if (json!=null){
			result	=json.optJSONObject(key);
		}
		return	result;
	}

	public boolean getHideBranchButton() {
		return getBool("hideBranchButton");
	}

	public boolean getBranchIsLanguage() {
		return getBool("branchIsLanguage");
	}

	public String getServerUrl(){
		return getString("server");
	}

	public String getPackageName() {
		return getString("packageName");
	}

	/**
	 * The null fallback makes a missing radioStream return null, which callers take as the cue to
	 * use the RadioStream preference.
	 */
	public String	getExtraRadioStream(){
		String	radioStream	=null;
		JSONObject	jsonExtra	=getJSONObject("extraJson");
		if (jsonExtra!=null){
			radioStream	=jsonExtra.optString("radioStream", null);
		}
		return	radioStream;
	}

	/**
	 * Reads extraJson.translation.<device language>.<key>, for example
	 * extraJson.translation.en.title on an English device; any missing level returns defaultValue.
	 */
	public	String	getStringForLocale(String key, String defaultValue){
		JSONObject	jsonExtra	=getJSONObject("extraJson");
		if (jsonExtra!=null){
			JSONObject	json_translations	=jsonExtra.optJSONObject("translation");
			if (json_translations!=null){
				JSONObject	json_locale	=json_translations.optJSONObject(Locale.getDefault().getLanguage());
				if (json_locale!=null){
					return json_locale.optString(key, defaultValue);
				}
			}
		}
		return defaultValue;
	}
}
