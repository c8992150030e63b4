package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BaseActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One info article, by the int "id" extra of the activity: a header row, then one row per part.
 * The request and its images are the ones InformationPrefetcher fetches ahead, so a prefetched
 * article shows from the cache at once. With the boolean extra "showCloseButton" a bar at the
 * bottom holds a button that closes the screen.
 */
public class InformationFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean showCloseButton = getActivity().getIntent().getBooleanExtra("showCloseButton", false);
		setShowToolBar(showCloseButton);
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_article));
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (showCloseButton) {
			Button closeButton = new Button(getActivity());
			closeButton.setText("Sluiten");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			closeButton.setLayoutParams(lp);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			getToolbar().addView(closeButton);
		}
		return view;
	}

	@Override
	public void fetchData() {
		int id = getActivity().getIntent().getIntExtra("id", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/info?type=detail&id=" + id);
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter {
		public JSONAdapter(Activity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;
			items.clear();
			if (json != null && InformationFragment.this.getActivity() != null) {
				items.add(ViewDataHelper.createForArticleHeader(json));
				try {
					if (json.has("parts")) {
						JSONArray parts = json.getJSONArray("parts");
						for (int i = 0; i < parts.length(); i++) {
							items.add(ViewDataHelper.createForArticle(parts.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			InformationFragment.this.refreshFinished();
			notifyDataSetChanged();
		}

		/**
		 * A tapped image opens in the image screen.
		 */
		@Override
		protected void onImageClick(int id) {
			activity.startActivity(new Intent(activity, BaseActivity.class).putExtra("activity", "image").putExtra("id", id));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}

	/**
	 * The header leaves a video link out of its text; tapping the header plays that video.
	 */
	@Override
	public void onItemClick(int index, ViewData viewData) {
		String youtubeId = viewData.getMetaDataString("youtubeId");
		if (youtubeId != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + youtubeId)));
		}
	}
}
