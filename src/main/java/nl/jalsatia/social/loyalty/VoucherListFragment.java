/*
 * Lists the user's vouchers and opens one on tap. The adapter is installed on create, and each
 * resume calls fetchData, which sends the list request with jsonAdapter as its callback.
 * JSONAdapter.update rebuilds the items from the response's "items" array, ends the refresh and
 * redraws the list. A click starts BasePortraitActivity with "activity" set to "voucher" and the
 * voucher id, the same "id" extra that VoucherFragment reads.
 */
package nl.jalsatia.social.loyalty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The adapter must exist before the base class builds the list view.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_voucher));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {

		fetchData();

		super.onResume();
	}

	@Override
	public void fetchData() {

		final RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		task.setRequest("servlet/api/voucher?action=list");
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(final Activity activity, final int listitemResourceId) {

			super(activity, listitemResourceId);
		}

		@Override
		public void update(final Object result) {

			final JSONObject data = (JSONObject) result;
			// Clearing first means a null or unusable response leaves an empty list instead of
			// stale vouchers.
			items.clear();
			JSONArray jsonItems = null;
			if (data != null) {
				// No items are built while the fragment is detached from its activity, and the
				// list then shows as empty.
				if (VoucherListFragment.this.getActivity() != null && VoucherListFragment.this.getActivity().getIntent() != null) {
					try {
						if (data.has("items")) {
							jsonItems = data.getJSONArray("items");
							// A JSONException partway through keeps the vouchers already added and
							// logs the error.
							for (int i = 0; i < jsonItems.length(); i++) {
								JSONObject jsonItem = jsonItems.getJSONObject(i);
								final ViewData viewData = new ViewData();
								viewData.setId(jsonItem.getInt("id"));
								int imageId = jsonItem.optInt("imageId");
								// A missing or zero imageId stores no image entry for that row.
								if (imageId > 0) {
									viewData.getViewData().put(R.id.imageView, imageId);
								}
								viewData.setMetaData("imagePixel", 1000);
								items.add(viewData);
							}
						}
					} catch (JSONException e) {
						L.e("JSONAdapter.update", e);
					}
				}
			}

			// Runs on every outcome, including a null response, so the refresh indicator always
			// stops.
			VoucherListFragment.this.refreshFinished();

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			final View view = super.getView(position, convertView, parent);
			if (view != null) {
				// The row's position and the total count go to styleListItem, so rows can be
				// styled by where they sit in the list.
				ThemeHelper.styleListItem(view, position, items.size());
			}
			return view;
		}
	}

	private int REQUEST_VOUCHER = 1;

	@Override
	public void onItemClick(final int id, final ViewData viewData) {

		Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
		intent.putExtra("activity", "voucher");
		// The key "id" must match the one VoucherFragment reads with getIntExtra.
		intent.putExtra("id", id);
		startActivity(intent);
	}
}
