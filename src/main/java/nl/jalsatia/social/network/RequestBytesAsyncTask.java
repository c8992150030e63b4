/*
 * Delivers a url's bytes up to twice: the cached copy immediately on the UI thread before the
 * download starts, then the downloaded copy, which also refreshes the cache. The second delivery
 * is skipped when the download fails or matches the cached bytes exactly, so each handler call
 * carries different content.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

public class RequestBytesAsyncTask extends AsyncTask<String, Integer, byte[]> {
	private String url;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private byte[] dataFromCache = null;
	private boolean secure = false;

	public RequestBytesAsyncTask(RequestDataHandler dataHandler, Context context, String url) {
		this.dataHandler = dataHandler;
		this.context = context;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DataRequest dataRequest = new DataRequest(context, secure);
		dataFromCache = dataRequest.getBytesFromCache(url);
		// Runs on the UI thread, so this cache file read happens there.
		if (dataFromCache != null) dataHandler.update(dataFromCache);
	}

	@Override
	protected byte[] doInBackground(String... params) {
		DataRequest dataRequest = new DataRequest(context, secure);
		byte[] bytes = null;
		try {
			bytes = dataRequest.getBytesFromUrl(url);
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + url, e);
		}
		return bytes;
	}

	@Override
	protected void onPostExecute(byte[] bytes) {
		if (bytes != null) {
			if (dataFromCache == null || !Arrays.equals(bytes, dataFromCache)) dataHandler.update(bytes);
		}
	}
}
