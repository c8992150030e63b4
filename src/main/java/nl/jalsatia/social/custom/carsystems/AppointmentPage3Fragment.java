/*
 * Third wizard step: loads wizardData from the cache file, fetches the company's replacement
 * transport options into a checkbox list, and keeps at most one of them checked. Row taps and
 * checkbox changes both set the chosen row's flag under R.id.CheckBox and clear every other row's
 * flag. On Next the checked row's server object is stored as "replacement_transport", the file is
 * written back and the activity for AppointmentPage4Fragment starts; with none checked a dialog
 * shows instead. Previous finishes the hosting activity.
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

public class AppointmentPage3Fragment extends ListFragmentBase
{
	/**
	 * Read from wizardData.json at view creation; if reading fails it stays null, and the remove
	 * in Next then throws inside its try and is only logged.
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
				// Finishing the hosting activity returns to the activities step; the cache file is
				// left as it was.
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
					// A transport stored on an earlier pass counts only while it is still checked.
					wizardData.remove("replacement_transport");
					// Each row's flag is a Boolean set in update, so the cast gets a value for
					// every row built there.
					for (ViewData viewData : jsonAdapter.getViewData())
					{
						if ((Boolean) viewData.getViewData().get(R.id.CheckBox)) {

							wizardData.put("replacement_transport", (JSONObject) viewData.getMetaData("json"));
							// The break keeps the first checked row; the handlers below leave at
							// most one flag true in any case.
							break;
						}
					}
					// isNull is true when the key is absent, which is the case here once no
					// checked row was found after the remove.
					if (wizardData.isNull("replacement_transport"))
					{
						MessageDialogFragment messageFragment = new MessageDialogFragment("Geen vervangend vervoer", "Graag het vervangende vervoer selecteren.");
						messageFragment.show(getFragmentManager(), "NO_REPLACEMENT_TRANSPORT");
					}
					else
					{
						// The choice is written to wizardData.json before the next step's activity
						// starts.
						IOUtils.writeJsonFile(new File(getActivity().getCacheDir(), "wizardData.json"), wizardData);
						FragmentHelper.startActivity("nl.jalsatia.social.custom.carsystems.AppointmentPage4Fragment", getActivity());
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
		// Only one replacement transport can be selected at a time
		for (ViewData vData : jsonAdapter.getViewData())
		{
			// Rows are matched by reference, so the tapped row is found even when two rows share a
			// name.
			if (vData == viewData) {

				vData.getViewData().put(R.id.CheckBox, true);
				continue;
			}
			vData.getViewData().put(R.id.CheckBox, false);
		}
		// Redrawing makes every box show its new flag, so the previously chosen box clears on
		// screen.
		jsonAdapter.notifyDataSetChanged();
	}

	@Override
	public void fetchData()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int companyId = pref.getInt("companyId", 0);
		RequestJsonAsyncTask request =  new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
		// The reply goes to the adapter's update, which rebuilds the rows with every flag false.
		request.setRequest("servlet/api/carsystems?action=replacement_transports&id="+companyId);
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
			if (json != null && AppointmentPage3Fragment.this.getActivity() != null
				&& AppointmentPage3Fragment.this.getActivity().getIntent() != null)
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
			AppointmentPage3Fragment.this.refreshFinished();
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
				// the listener captures this position's ViewData.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Checking a box marks its row and clears all others; an uncheck clears
						// only the other rows and leaves this row's flag as it was.
						for (ViewData vData : JSONAdapter.this.getViewData())
						{
							if (vData == viewData) {

								if (isChecked)vData.getViewData().put(R.id.CheckBox, true);
								continue;
							}
							vData.getViewData().put(R.id.CheckBox, false);
						}
						// Redraws so the other rows' boxes show their cleared flags.
						jsonAdapter.notifyDataSetChanged();
					}
				});
			}
			return retval;
		}
	}
}
