/*
 * Posts or puts one JSON object to a server path in the background and hands the parsed response
 * to the handler on the UI thread. companyId and deviceId come from preferences and are passed to
 * DataRequest as headers. The action and put flag must be set before execute. With login set,
 * Basic credentials are built from preferences.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class PostAsyncWithResponseTask extends AsyncTask<JSONObject, Integer, JSONObject> {
	private String baseUrl;
	private String action;
	private int companyId;
	private String deviceId;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private boolean secure = false;
	private boolean login = false;
	private boolean isPut = false;

	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		this(baseUrl, dataHandler, context, false, false);
	}

	public PostAsyncWithResponseTask(String baseUrl, RequestDataHandler dataHandler, Context context, boolean secure,
			boolean login) {
		super();
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
		this.secure = secure;
		this.login = login;

		// Read at construction, so preference changes made after the task is built are not seen in
		// these headers.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		companyId = preferences.getInt("companyId", 0);
		deviceId = preferences.getString("deviceId", null);
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public void setPut(boolean put) {
		this.isPut = put;
	}
	
	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		DataRequest dataRequest = new DataRequest(context, secure);
		dataRequest.setAction(action);
		dataRequest.setCompanyId(companyId);
		dataRequest.setDeviceId(deviceId);
		
		JSONObject response = null;
		try {
			String username = null;
			String userKey = null;
			// The username has the form client-<companyId>-<username>, so companyId 12 and
			// username user1 give client-12-user1. A missing password leaves userKey null, and
			// DataRequest then sends no Authorization header.
			if (login) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				int companyId = sharedPreferences.getInt("companyId", 0);
				username = "client-" + companyId + "-" + sharedPreferences.getString("username", "");
				userKey = sharedPreferences.getString("password", null);
			}
			if (isPut) {
				response = dataRequest.putWithResponse(baseUrl, params[0].toString(), username, userKey);
			}
			else {
				response = dataRequest.postWithResponse(baseUrl, params[0].toString(), username, userKey);
			}
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + baseUrl, e);
		}
		return response;
	}

	@Override
	protected void onPostExecute(JSONObject response) {
		if (dataHandler != null) dataHandler.update(response);
	}

}
