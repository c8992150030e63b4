/*
 * Lists messages fetched from the server's message-list endpoint. fetchData starts a
 * RequestJsonAsyncTask aimed at the adapter, and the adapter's update turns the response's "items"
 * array into message rows. Clicking a row does nothing.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_message));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData() {
		// Request Json Asynchronously
		// Then update the messages ListView (see below)
		RequestJsonAsyncTask jsonRequester = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		jsonRequester.setRequest("servlet/api/message?action=list");
		jsonRequester.execute(new String[0]);
	}

	public class JSONAdapter extends DataViewAdapter {
		public JSONAdapter(Activity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void update(Object data) {
			// Received Json Data
			// Transform into Listview content
			JSONObject json = (JSONObject) data;
			// Cleared first, so a null response empties the list instead of keeping old messages.
			items.clear();
			if (json != null) {
				// Rows are built only while the fragment is attached and its activity has an
				// intent.
				if (MessagesFragment.this.getActivity() != null && MessagesFragment.this.getActivity().getIntent() != null) {
					try {
						if (json.has("items")) {
							JSONArray items_json = json.getJSONArray("items");
							for (int i = 0; i < items_json.length(); i++) {
								items.add(ViewDataHelper.createForMessage(items_json.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						// Rows added before the failing element stay. For example, if the third
						// element is not an object, the first two messages are still shown and the
						// spinner still stops.
						L.e("JSONAdapter.update", e);
					}
				}
			}
			MessagesFragment.this.refreshFinished();
			notifyDataSetChanged();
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

	@Override
	public void onItemClick(int index, ViewData viewData) {
		// no action when clicking on an item
	}
}
