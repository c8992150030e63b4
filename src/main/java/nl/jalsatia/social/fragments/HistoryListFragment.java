/*
 * Lists the songs played at the stored branch on one day, under a header with previous and next
 * buttons on either side of the shown date. A Calendar field holds the selected day; each button
 * moves it by one day and calls fetchData, which requests that day's history with the inner
 * adapter passed to the request task. The adapter's update rewrites the date label from the same
 * Calendar, rebuilds the items from the JSON's items array as title plus HH:mm time, and ends the
 * refresh.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends ListFragmentBase {

	/**
	 * The selected day, starting at construction time and shifted one day at a time by the header
	 * buttons.
	 */
	private Calendar cal;

	/**
	 * Formats the header label as the day and the month name in the device locale, for example "7
	 * March" in English.
	 */
	private SimpleDateFormat dateFormat;
	private TextView dateTextView;

	/**
	 * Calendar and formatter are created here so that they exist before onCreateView builds the
	 * header.
	 */
	public HistoryListFragment() {
		cal = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.setListAdapter(new JSONAdapter(getActivity(),
				R.layout.listitem_history));

		View view = super.onCreateView(inflater, container, savedInstanceState);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		LinearLayout linearLayoutHeader = new LinearLayout(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The header colour comes from the headerColor preference and is black when none is
		// stored; Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		linearLayoutHeader.setBackgroundColor(Color.parseColor(preferences
				.getString("headerColor", "#000000")));
		linearLayoutHeader.setLayoutParams(layoutParams);
		linearLayoutHeader.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutHeader.setGravity(Gravity.CENTER);

		// The header is inserted at index 0 of the outer layout so it sits above masterView and its
		// list.
		((ViewGroup) view).addView(linearLayoutHeader, 0);

		Button buttonPrevious = new Button(getActivity());
		int companyId = preferences.getInt("companyId", 0);

		// Company 217 uses image buttons instead of text buttons
		if (companyId == 217) {
			layoutParams = new LinearLayout.LayoutParams(
					ViewHelper.scaleDPtoPixel(getActivity(), 93),
					ViewHelper.scaleDPtoPixel(getActivity(), 43));
			buttonPrevious.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.previous));
		} else {
			layoutParams = new LinearLayout.LayoutParams(
					ViewHelper.scaleDPtoPixel(getActivity(), 90),
					LayoutParams.WRAP_CONTENT);
			buttonPrevious.setText("Vorige");
			buttonPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		layoutParams.setMargins(20, 20, 5, 20);
		buttonPrevious.setLayoutParams(layoutParams);
		buttonPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add rolls month and year over: one day back from 1 March gives the last
				// day of February.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				fetchData();
			}
		});

		linearLayoutHeader.addView(buttonPrevious);

		dateTextView = new TextView(getActivity());

		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 20, 20, 20);
		dateTextView.setLayoutParams(layoutParams);
		dateTextView.setText(dateFormat.format(cal.getTime()));
		dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		linearLayoutHeader.addView(dateTextView);

		Button buttonNext = new Button(getActivity());
		if (companyId == 217) {
			layoutParams = new LinearLayout.LayoutParams(
					ViewHelper.scaleDPtoPixel(getActivity(), 93),
					ViewHelper.scaleDPtoPixel(getActivity(), 43));
			buttonNext.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.next));
		} else {
			layoutParams = new LinearLayout.LayoutParams(
					ViewHelper.scaleDPtoPixel(getActivity(), 90),
					LayoutParams.WRAP_CONTENT);
			buttonNext.setText("Volgende");
			buttonNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		layoutParams.setMargins(5, 20, 20, 20);
		buttonNext.setLayoutParams(layoutParams);
		
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				fetchData();
			}
		});
		linearLayoutHeader.addView(buttonNext);

		return view;
	}

	/**
	 * Tapping a song does nothing.
	 */
	@Override
	public void onItemClick(int id, ViewData data) {
		
	}

	@Override
	public void fetchData() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter,
				getActivity());

		// The branch id defaults to 0 when none is stored and is sent as it is.
		int branchId = preferences.getInt("branchId", 0);
		// The request date is the day and month zero-padded to two digits each, then the
		// four-digit year, e.g. the 7th of March gives "0703" followed by the year, in Latin
		// digits whatever the device's language.
		String dateString = new SimpleDateFormat("ddMMyyyy", Locale.US)
				.format(cal.getTime());
		task.setRequest("servlet/history?action=song&date=" + dateString
				+ "&id=" + branchId);
		task.execute();
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public void update(final Object jsonObject) {
			// The label is also refreshed here, when the response arrives, so it matches the day
			// the items belong to.
			if (dateTextView != null) {
				dateTextView.setText(dateFormat.format(cal.getTime()));
			}
			JSONObject json = (JSONObject) jsonObject;
			// Items are cleared before the checks, so a null response or a missing activity or
			// intent leaves an empty list.
			items.clear();

			if (json != null && getActivity() != null
					&& getActivity().getIntent() != null) {
				try {

					if (json.has("items")) {
						JSONArray array = json.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							JSONObject songJson = array.getJSONObject(i);
							ViewData newData = new ViewData();
							newData.getViewData().put(R.id.TextViewName,
									songJson.getString("title"));
							// This local Calendar shadows the field, so reading a song's time
							// never moves the selected day. The date is in epoch milliseconds and
							// is shown as hours and minutes in the device's time zone, for example
							// 13:05.
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(songJson.getLong("date"));
							SimpleDateFormat format = new SimpleDateFormat(
									"HH:mm", Locale.getDefault());
							newData.getViewData().put(R.id.TextViewTime,
									format.format(cal.getTime()));
							items.add(newData);
						}
					}
				} catch (JSONException e) {
					// A bad entry stops parsing, but the songs read before it stay in the list.
					L.e("JSONAdapter.update", e);
				}
			}
			// Called on every path through update, so the refresh state ends even after errors or
			// an empty response.
			refreshFinished();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is styled using its position and the total item count.
			View view = super.getView(position, convertView, parent);
			if (view != null)
				ThemeHelper.styleListItem(view, position, items.size());
			return view;
		}
	}


}
