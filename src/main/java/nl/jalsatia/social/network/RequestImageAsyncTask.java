/*
 * Loads a bitmap either by absolute url or by image id and height, choosing by whether
 * setRequest(String) was called; one of the setRequest methods must run before execute. A cached
 * bitmap is delivered at once and ends the task; otherwise the image is downloaded, cached and
 * delivered.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

public class RequestImageAsyncTask extends AsyncTask<String, Integer, Bitmap> {
	private String url;
	private RequestDataHandler dataHandler;
	private Context context = null;
	private Integer id;
	private Integer height;

	public RequestImageAsyncTask(RequestDataHandler dataHandler, Context context) {
		this.dataHandler = dataHandler;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DataRequest dataRequest = new DataRequest(context);
		Bitmap bitmap = null;
		if (url == null) {
			bitmap = dataRequest.getBitmapFromCache(id, height);
		} else {
			bitmap = dataRequest.getBitmapFromCache(url);
		}
		if (bitmap != null) {
			dataHandler.update(bitmap);
			// Cancelling means onPostExecute is not called for this task, so the handler receives
			// only the cached bitmap and no fresh download replaces it.
			cancel(true);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		DataRequest dataRequest = new DataRequest(context);
		Bitmap bitmap = null;
		try {
			if (url == null) {
				bitmap = dataRequest.getBitmap(id, height);
			} else {
				bitmap = dataRequest.getBitmap(url);
			}
		} catch (Exception e) {
			Log.e("Social", "RequestAsyncTask: " + url, e);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) dataHandler.update(bitmap);
	}

	public void setRequest(String url) {
		this.url = url;
	}

	public void setRequest(Integer id, Integer height) {
		this.id = id;
		this.height = height;
	}
}
