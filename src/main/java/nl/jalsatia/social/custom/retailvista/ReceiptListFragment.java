/*
 * Lists the user's receipts. fetchData starts an asynchronous request to the retailvista list
 * action with the adapter as its receiver, and the adapter's update turns each entry in the
 * response's "items" into a row through ViewDataHelper. Tapping a row opens the "receipt" screen
 * and passes that row's "receiptJson" metadata along.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptListFragment extends ListFragmentBase  {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_receipt));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(int position, ViewData viewData) {
		// The receipt screen receives the JSON stored on the row, so it needs no second request.
		FragmentHelper.startActivity("receipt", getActivity(), viewData.getMetaData("receiptJson"));
	}

	@Override
	public void fetchData() {
		// The adapter is handed over as the task's receiver, so its update runs with the parsed
		// response.
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/retailvista?action=list_receipts");
		task.execute();
	}
	
	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public void update(Object data) {
			JSONObject dataset = (JSONObject) data;
			// The list is cleared first; a null dataset, a missing activity or a missing "items"
			// key leaves it empty, while refreshFinished still runs.
			items.clear();
			if (dataset != null && getActivity() != null && getActivity().getIntent() != null) {
				try {
					if (dataset.has("items")) {
						JSONArray array = dataset.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							// Each row, with its click metadata, is built by ViewDataHelper from
							// the receipt's JSON.
							items.add(ViewDataHelper.createForReceipt(json));
						}
					}
				} catch (JSONException je) {
					// On a JSONException, the rows added before the error remain in the list.
					L.e("JSONAdapter.update", je);
				}
			} 
			refreshFinished();
			notifyDataSetChanged();
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				// Styles each row by its position within the full list.
				ThemeHelper.styleListItem(view, position, items.size());
			}
			return view;
		}
	}
}
