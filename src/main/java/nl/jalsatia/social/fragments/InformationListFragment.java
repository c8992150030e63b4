/*
 * Lists the info items of one type for the branch stored in the default preferences. fetchData
 * sends the request with the jsonAdapter as its handler. The adapter's update rebuilds the rows
 * from the response's "items" array, ends the refresh and redraws the list. Tapping a row opens
 * the information screen with that row's id.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the branch's info items of one type, from the "type" argument: "news", "information" or
 * any other info type. Without the argument it lists "information". A row opens the item.
 */
public class InformationListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private String getType() {
		String type = null;
		if (getArguments() != null) {
			type = getArguments().getString("type");
		}
		// A missing arguments bundle and a missing key both fall back to "information"; for
		// example, with no argument and branch 7 the request is
		// servlet/info?type=information&id=7.
		return type != null ? type : "information";
	}

	@Override
	public void fetchData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Gives 0 when no branch has been stored; the request is still sent, with id=0.
		int branchId = prefs.getInt("branchId", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/info?type=" + getType() + "&id=" + branchId);
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter {
		public JSONAdapter(Activity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void update(Object data) {
			JSONObject json = (JSONObject) data;
			// Cleared first, so a null response or a detached fragment leaves an empty list and no
			// stale rows.
			items.clear();
			if (json != null && InformationListFragment.this.getActivity() != null) {
				try {
					// A response without "items" gives an empty list; a bad entry ends the loop,
					// and the rows added before it are kept.
					if (json.has("items")) {
						JSONArray itemsJson = json.getJSONArray("items");
						for (int i = 0; i < itemsJson.length(); i++) {
							items.add(ViewDataHelper.createForNews(itemsJson.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					L.e("JSONAdapter.update", e);
				}
			}
			// Reached on every path shown here, null data included, so the refresh indicator ends
			// either way.
			InformationListFragment.this.refreshFinished();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// The position and the row count let the theme style each row by its place in the
				// list.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}

	@Override
	public void onItemClick(int index, ViewData viewData) {
		// The row's id is passed on to the information screen.
		FragmentHelper.startActivity("information", getActivity(), viewData.getId());
	}
}
