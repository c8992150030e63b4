/*
 * Plays a looping slideshow of a home item's images. The constructor requests the item's media id
 * list, and update stores the ids and calls resume. resume's TimerTask runs nextPhoto at once and
 * then every 3000 ms on the Timer's thread. Each tick fetches one image sized to 150 dp in pixels,
 * and its callback posts a 1000 ms cross-fade onto the UI thread. pause and resume swap the
 * TimerTask on the one Timer while stop ends it for good, and update, stop and nextPhoto change
 * the shared list and index under the object's lock.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowHomeView extends HomeViewBaseLayout implements
		RequestDataHandler, HomeView {
	private int photoIndex;
	private TimerTask timerTask;
	private List<Integer> mediaIdList = new ArrayList<Integer>();
	private Timer timer = new Timer();
	private ImageView imageView;

	public SlideShowHomeView(Context context, int itemId) {
		super(context);
		setAspectRatio(0.5);
		setPadding(0, 0, 0, 0);
		imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		addView(imageView);

		// Load the media list of this home item
		RequestJsonAsyncTask requestTask = new RequestJsonAsyncTask(this,
				getContext());
		requestTask
				.setRequest("servlet/mediarelation?action=list&nativeType=home&nativeId="
						+ itemId + "&id=" + itemId);
		requestTask.execute();
		// A transparent first image gives the first cross-fade a layer to fade from.
		imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void resume() {
		// The null check stops a second call, such as update after the host already resumed, from
		// scheduling a second task on the same timer.
		if (timerTask == null) {

			timerTask = new TimerTask() {
				@Override
				public void run() {
					nextPhoto();
				}
			};
			timer.schedule(timerTask, 0, 3000);
		}
	}

	@Override
	public void pause() {
		// A cancelled TimerTask can't be scheduled again, so it is dropped here and resume builds
		// a new one.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
			timer.purge();

		}
	}

	@Override
	public synchronized void stop() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// Stop is final: the timer and list are released, so resume must not be called afterwards;
		// an answer still on its way is dropped by update.
		timer.cancel();
		timer.purge();
		timer = null;
		if (mediaIdList != null) {
			mediaIdList.clear();
			mediaIdList = null;
		}
		imageView.setImageDrawable(null);
	}

	@Override
	public synchronized void update(Object data) {
		JSONObject jdata = (JSONObject) data;
		if (jdata != null && mediaIdList != null) {
			// A new answer replaces the list; if an item lacks mediaId the loop stops there, and
			// the ids read before it are kept and still shown.
			mediaIdList.clear();
			try {
				JSONArray jmediaIds = jdata.getJSONArray("items");
				for (int i = 0; i < jmediaIds.length(); i++) {
					JSONObject jitem = jmediaIds.getJSONObject(i);
					mediaIdList.add(jitem.getInt("mediaId"));
				}
			} catch (JSONException e) {
				L.e(e);
			}
			resume();
		}
	}

	private synchronized void nextPhoto() {
		// Runs on the Timer thread, so it shares the lock with stop and update that change the list
		// on the UI thread. A tick that was already running when stop came finds no list and ends.
		if (mediaIdList == null) {
			return;
		}
		// photoIndex wraps once it reaches the size: with three ids it goes 0, 1, 2, then back to
		// 0, and it also comes back into range when a shorter list arrives.
		if (photoIndex >= mediaIdList.size()) {
			photoIndex = 0;
		}
		if (mediaIdList.size() > 0) {
			RequestImageAsyncTask imageLoaderTask = new RequestImageAsyncTask(
					new RequestDataHandler() {
						@Override
						public void update(Object data) {
							post(new Runnable() {

								@Override
								public void run() {
									// Fade from the currently shown image to the new one
									Drawable prevDrawable = imageView
											.getDrawable();
									if (prevDrawable instanceof TransitionDrawable) {
										// Taking the incoming layer of the last transition keeps
										// drawables from nesting, so each fade runs only from the
										// old image to the new one.
										prevDrawable = ((TransitionDrawable) prevDrawable).getDrawable(1);
									}
									TransitionDrawable drawable = new TransitionDrawable(
											new Drawable[] {
													prevDrawable,
													new BitmapDrawable(
															getResources(),
															(Bitmap) data) });
									imageView.setImageDrawable(drawable);
									drawable.startTransition(1000);
								}
							});

						}
					}, getContext());
			imageLoaderTask.setRequest(
					mediaIdList.get(photoIndex),
					ViewHelper.scaleDPtoPixel(getContext(), 150));
			imageLoaderTask.execute();
		}
		photoIndex++;
	}

}
