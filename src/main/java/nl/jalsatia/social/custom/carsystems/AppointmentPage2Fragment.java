/*
 * Second wizard step: loads wizardData from the cache file written by the first step, fetches the
 * company's activities into a checkbox list, and on Next stores the checked ones under
 * "activities" before writing the file back and starting the activity for
 * AppointmentPage3Fragment. Each row's checked state lives in its ViewData under R.id.CheckBox,
 * kept in step by both row taps (onItemClick) and the checkbox listener set in getView; Next reads
 * only that stored state. Previous finishes the hosting activity, leaving the cache file
 * unchanged.
 */
package nl.jalsatia.social.custom.carsystems;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import java.io.File;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentPage2Fragment extends ListFragmentBase
{
	/**
	 * Read from wizardData.json at view creation; if reading fails it stays null, and the put in
	 * Next then throws inside its try and is only logged.
	 */
	private JSONObject	wizardData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setShowToolBar(true);
		setHideBackButton(true);
		setStyleBackground(false);
		View view = super.onCreateView(inflater, container, savedInstanceState);

		int dp3 = ViewHelper.scaleDPtoPixel(getActivity(), 3);

		TypedValue outValue = new TypedValue();
		// Both toolbar buttons use the theme's selectable background for press feedback.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		Button btnPrevious = new Button(getActivity());
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.setMargins(dp3, dp3, dp3, dp3);
		btnPrevious.setLayoutParams(lParams);
		btnPrevious.setBackgroundResource(outValue.resourceId);
		btnPrevious.setText("Vorige");
		btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		btnPrevious.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Finishing the hosting activity returns to the step before; nothing is written
				// here.
				getActivity().finish();
			}
		});
		getToolbar().addView(btnPrevious);

		Button btnNext = new Button(getActivity());
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rParams.setMargins(dp3, dp3, dp3, dp3);
		btnNext.setLayoutParams(rParams);
		btnNext.setBackgroundResource(outValue.resourceId);
		btnNext.setText("Volgende");
		btnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					JSONArray array = new JSONArray();
					for (ViewData viewData : jsonAdapter.getViewData())
					{
						// update stores a Boolean under R.id.CheckBox for every row it builds, so
						// this cast gets a value for each of those rows.
						if ((Boolean) viewData.getViewData().get(R.id.CheckBox)) {

							// The whole server object is kept, not just its name, so later steps
							// get every field the reply held for that activity.
							array.put((JSONObject) viewData.getMetaData("json"));
						}
					}
					// With nothing checked, the dialog shows and wizardData is neither changed nor
					// written.
					if (array.length() == 0) {

						MessageDialogFragment messageFragment = new MessageDialogFragment("Geen activiteit", "Graag de activiteiten selecteren die u uitgevoerd wilt hebben.");
						messageFragment.show(getFragmentManager(), "NO_ACTIVITY");
					}
					else {

						// put replaces any earlier "activities", so coming back to this step
						// stores only the current selection.
						wizardData.put("activities", array);
						IOUtils.writeJsonFile(new File(getActivity().getCacheDir(), "wizardData.json"), wizardData);
						FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage3Fragment", getActivity());
					}
				}
				catch (Exception e)
				{
					L.e("",e);
				}
			}
		});
		getToolbar().addView(btnNext);

		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_checkbox));
		try
		{
			wizardData = IOUtils.readJsonFile(new File(getActivity().getCacheDir(), "wizardData.json"));
		}
		catch (Exception e)
		{
			L.e("", e);
		}

		return view;
	}

	@Override
	public void onItemClick(int position, ViewData viewData)
	{
		boolean isChecked  = (Boolean) viewData.getViewData().get(R.id.CheckBox);
		// Flipping the stored flag and redrawing makes a tap on the row act like a tap on its box.
		viewData.getViewData().put(R.id.CheckBox, !isChecked);
		jsonAdapter.notifyDataSetChanged();
	}

	@Override
	public void fetchData()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int companyId = pref.getInt("companyId", 0);
		// The reply is handed to the adapter's update, which rebuilds the rows.
		RequestJsonAsyncTask request =  new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		request.setRequest("servlet/api/carsystems?action=activities&id="+companyId);
		request.execute();
	}

	public class JSONAdapter extends DataViewAdapter
	{
		public JSONAdapter(Activity activity, int layoutId) {

			super(activity, layoutId);
		}

		@Override
		public void update(Object data)
		{
			JSONObject json = (JSONObject) data;
			// Clearing before the checks means a null reply or a detached fragment leaves an empty
			// list instead of the old rows.
			items.clear();
			if (json != null && AppointmentPage2Fragment.this.getActivity() != null
				&& AppointmentPage2Fragment.this.getActivity().getIntent() != null)
			{
				try
				{
					JSONArray array = json.optJSONArray("data");
					if (array != null)
					{
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject item = array.getJSONObject(i);
							ViewData viewData = new ViewData();
							viewData.setMetaData("json", item);
							// getString throws when "Name" is missing; the catch then keeps the
							// rows built so far and drops the rest.
							viewData.getViewData().put(R.id.TextViewName, item.getString("Name"));
							viewData.getViewData().put(R.id.CheckBox, false);
							items.add(viewData);
						}
					}
				}
				catch (JSONException e)
				{
					L.e("JSONAdapter.update", e);
				}
			}
			// Called on every path, including empty and failed replies, so the refresh is always
			// reported as finished.
			AppointmentPage2Fragment.this.refreshFinished();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View retval = super.getView(position, convertView, parent);
			if (retval != null)
			{
				final ViewData viewData = (ViewData) getItem(position);
				CheckBox checkBox = (CheckBox) retval.findViewById(R.id.CheckBox);
				// Set on every bind because a recycled row view may have served another position;
				// the listener captures this position's ViewData so the box writes to the right
				// row.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						viewData.getViewData().put(R.id.CheckBox, isChecked);
					}
				});
			}
			return retval;
		}
	}
}
