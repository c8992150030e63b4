/*
 * Fetches a JSON object from a server path. When caching is enabled it shows a cached copy first,
 * then the network copy if that differs. setRequest must be called before execute, because
 * onPreExecute already uses the path for the cache lookup. Optional login adds Basic credentials
 * built from preferences.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class RequestJsonAsyncTask extends AsyncTask<String, Integer, JSONObject> {
	private String request;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private JSONObject jsonFromCache = null;
	private boolean secure = false;
	private boolean login = false;
	private boolean useCache = true;

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context, boolean secure, boolean login) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
	}

	public RequestJsonAsyncTask(RequestDataHandler dataHandler, Context context, boolean secure, boolean login, boolean useCache) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;
		this.useCache = useCache;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		final DataRequest dataRequest = new DataRequest(context, secure);
		// With useCache false, jsonFromCache stays null, so any successful network result is
		// delivered.
		if (useCache) jsonFromCache = dataRequest.getJsonFromCache(request);
		if (jsonFromCache != null) dataHandler.update(jsonFromCache);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		final DataRequest dataRequest = new DataRequest(context, secure);
		JSONObject json = null;
		try {
			String username = null;
			String password = null;
			if (login) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				int companyId = sharedPreferences.getInt("companyId", 0);
				// Same client-<companyId>-<username> form as PostAsyncWithResponseTask, but a
				// missing password becomes an empty string, so an Authorization header is still
				// sent.
				username = "client-" + companyId + "-" + sharedPreferences.getString("username", "");
				password = sharedPreferences.getString("password", "");
			}
			json = dataRequest.getJson(request, username, password);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + request, e);
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (json != null) {
			// Compared by serialized text, so a network copy identical to the cached one triggers
			// no second update. A failed fetch returns null and leaves the cached delivery as the
			// only one.
			if (jsonFromCache == null || !json.toString().equals(jsonFromCache.toString())) dataHandler.update(json);
		}
	}

	public void setRequest(String request) {
		this.request = request;
	}
}
