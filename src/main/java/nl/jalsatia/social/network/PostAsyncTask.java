/*
 * Sends one JSON object to a server path on a background thread, then notifies the handler with
 * null. The handler is called after every run, whether or not the post succeeded, so it signals
 * completion rather than success; only the first execute argument is sent.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class PostAsyncTask extends AsyncTask<JSONObject, Integer, Void> {
	private String baseUrl;
	private RequestDataHandler dataHandler;
	private Context context = null;

	public PostAsyncTask(String baseUrl, RequestDataHandler dataHandler, Context context) {
		super();
		this.baseUrl = baseUrl;
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	protected Void doInBackground(JSONObject... params) {
		DataRequest dataRequest = new DataRequest(context);
		try {
			dataRequest.post(baseUrl, params[0].toString());
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + baseUrl, e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void response) {
		if (dataHandler != null) dataHandler.update(null);
	}
}
