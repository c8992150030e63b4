/*
 * Builds a black, full-screen image view. For a positive "id" extra it loads that image in a
 * background task and sets the bitmap when the task delivers it.
 */
package nl.jalsatia.social.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

/**
 * Shows one image, by the int "id" extra of the activity, as large as the screen allows.
 */
public class ImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);

		// A missing extra gives 0, which makes no request and leaves the view black.
		int id = getActivity().getIntent().getIntExtra("id", 0);
		if (id > 0) {
			RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
				@Override
				public void update(Object data) {
					// The cast relies on this task handing its handler a Bitmap.
					imageView.setImageBitmap((Bitmap) data);
				}
			}, getActivity());
			// The screen height in pixels is sent along with the id as the requested image size.
			task.setRequest(id, getResources().getDisplayMetrics().heightPixels);
			task.execute();
		}
		return imageView;
	}
}
