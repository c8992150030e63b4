/*
 * Warms image downloads for an info article. It requests the article detail JSON for an id, and
 * the handler then fetches the header image and each part's image at their configured sizes.
 * Because RequestJsonAsyncTask can call the handler twice, once from cache and again when the
 * network copy differs, the same images may be requested twice.
 */
package nl.jalsatia.social.network;

import android.content.Context;

import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.helper.L;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationPrefetcher {

	public static void prefetchInfo(final Context context, int id) {
		final RequestDataHandler requestDataHandler = new RequestDataHandler() {

			@Override
			public void update(Object data) {
				if (data != null) {
					try {
						JSONObject json = (JSONObject) data;
						if (json.has("imageId")) {
							int imageId = json.getInt("imageId");
							prefetchImage(context, imageId, Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
						}
						if (json.has("parts")) {
							JSONArray jsonArray = json.getJSONArray("parts");
							int i = 0;
							while (i < jsonArray.length()) {
								JSONObject partJson = jsonArray.getJSONObject(i);
								if (partJson.has("imageId")) {
									int imageId = partJson.getInt("imageId");
									prefetchImage(context, imageId, Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
								}
								i++;
							}
						}
					} catch (Exception e) {
						L.e("BeaconService prefetchBeaconInfo image error", e, "Prefetcher");
					}
				}
			}
		};

		RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(requestDataHandler, context);
		requestJsonAsyncTask.setRequest("servlet/info?type=detail&id=" + id);
		requestJsonAsyncTask.execute();
	}

	public static void prefetchImage(Context context, int imageId, int height) {
		// The handler ignores its result; only the side effects of fetchImage are wanted.
		DataViewAdapter.fetchImage(new RequestDataHandler() {
			@Override
			public void update(Object data) {
			}
		}, context, imageId, height);
	}
}
