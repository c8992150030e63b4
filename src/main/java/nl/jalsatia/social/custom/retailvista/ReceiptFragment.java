/*
 * Shows a single receipt whose JSON arrives as a string in the activity Intent's "id" extra.
 * fetchData parses it and passes it straight to the adapter's update, with no network request.
 * update builds a header row with the date, one row per entry in "items", and a footer row with
 * the total, then signals that the refresh has finished.
 */
package nl.jalsatia.social.custom.retailvista;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_receipt_item));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(int position, ViewData viewData) {
	}

	@Override
	public void fetchData() {
		try {
			// A missing or malformed extra raises a JSONException, which is only logged, so the
			// list stays empty.
			JSONObject receipt = new JSONObject(getActivity().getIntent().getStringExtra("id"));
			jsonAdapter.update(receipt);
		} catch (JSONException je) {
			L.e("ReceiptFragment.fetchData", je);
		}
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public void update(Object data) {
			JSONObject dataset = (JSONObject) data;
			L.d(dataset);
			// The list is cleared first, so a null dataset or missing activity leaves it empty,
			// but refreshFinished still runs.
			items.clear();
			if (dataset != null && getActivity() != null && getActivity().getIntent() != null) {
				try {
					{
						// header
						ViewData viewData = new ViewData();
						viewData.setLayoutId(R.layout.listitem_receipt_header);
						Calendar calendar = Calendar.getInstance();
						// "date" is read as a string of epoch milliseconds; a value of 0 or less
						// leaves the header without a date.
						Long dateMillis = Long.parseLong(dataset.getString("date"));
						if (dateMillis > 0) {
							calendar.setTimeInMillis(dateMillis);
							// Formats with the device locale, e.g. "5 March 2024 14:30" in
							// English.
							SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
							viewData.getViewData().put(R.id.TextViewDate, dateFormat.format(calendar.getTime()));
						}
						items.add(viewData);
					}

					if (dataset.has("items")) {
						JSONArray array = dataset.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							ViewData viewData = new ViewData();
							// The count is truncated to an int: 2.0 shows "2" and 1.5 shows "1".
							viewData.getViewData().put(R.id.TextViewCount, (item.isNull("count") ? "" : ""+(int)item.getDouble("count")));
							viewData.getViewData().put(R.id.TextViewDescription, (item.isNull("description") ? "" : item.getString("description")));
							// String.format uses the default locale, so 12.5 shows as "€ 12.50",
							// or "€ 12,50" where a comma is the decimal separator; a null total
							// shows "0.00" without the euro sign.
							viewData.getViewData().put(R.id.TextViewTotal, (item.isNull("total") ? "0.00" : String.format("\u20ac %.2f", item.getDouble("total"))));
							items.add(viewData);
						}
					}

					{
						// footer
						ViewData viewData = new ViewData();
						viewData.setLayoutId(R.layout.listitem_receipt_footer);
						// The footer formats the receipt's own "total" the same way as the item
						// rows.
						viewData.getViewData().put(R.id.TextViewTotal, ( dataset.isNull("total") ? "0.00" : String.format("\u20ac %.2f", dataset.getDouble("total") )));
						items.add(viewData);
					}
				} catch (JSONException je) {
					// A JSONException partway through keeps the rows added so far.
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
				// Passing the position and row count lets the theme style the first, middle and
				// last rows differently.
				ThemeHelper.styleListItem(view, position, items.size());
			}
			return view;
		}
	}
}
