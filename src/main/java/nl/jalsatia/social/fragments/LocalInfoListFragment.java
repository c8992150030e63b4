/*
 * Shows one list of local information built from two pushed sources: beacon information from
 * InformationManager and location items from LocationManager. onResume registers the listeners and
 * starts BeaconService; location tracking starts only when the "catalogGps" preference is on and
 * companyId is neither 0 nor one excluded value. onPause undoes both registrations. Each callback
 * stores its own list and rebuilds the adapter from both, so the list shows whatever has arrived
 * so far. fetchData is empty, so data arrives only through these callbacks. Tapping a row opens
 * BasePortraitActivity with an "activity" extra chosen by the row's type.
 */
package nl.jalsatia.social.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.beacon.InformationManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.Beacon;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.LocationManager;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONObject;

public class LocalInfoListFragment extends ListFragmentBase implements InformationManager.BeaconInfoListener, LocationManager.LocationItemListener {
	/**
	 * Non-null only from an onResume that started tracking until the next onPause.
	 */
	private LocationManager locationManager;
	private List<Beacon.BeaconInfo> beaconInfoList;
	/**
	 * Both lists stay null until their first callback and are reset in onCreate, so a new instance
	 * never shows stale entries.
	 */
	private List<JSONObject> itemsForGps;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is set before super builds the ListView so the base class attaches it at
		// creation.
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		beaconInfoList = null;
		itemsForGps = null;
		super.onCreate(savedInstanceState);
	};

	@Override
	public void onResume() {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getActivity());
		InformationManager.getInstance(getContext()).addInfoListener(this);
		Intent serviceIntent = new Intent(getActivity(), BeaconService.class);
		getActivity().startService(serviceIntent);
		boolean isGpsEnabled = config.getBoolean("catalogGps", false);
		int companyId = config.getInt("companyId", 0);
		// A missing companyId reads as 0, which, like the one excluded id, turns location tracking
		// off.
		if (isGpsEnabled && companyId != 0 && companyId != 11285) {
			locationManager = LocationManager.getInstance();
			locationManager.start(getActivity());
			locationManager.addItemListener(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (locationManager != null) {
			locationManager.removeItemListener(this);
			locationManager.stop();
			// Clearing the reference lets the next onResume decide again whether to track
			// location.
			locationManager = null;
		}
		InformationManager.getInstance(getContext()).removeInfoListener(this);
		super.onPause();
	}

	@Override
	public void onBeaconInfo(List<Beacon.BeaconInfo> allActiveBeaconInfo) {
		beaconInfoList = allActiveBeaconInfo;
		combineAndUpdateJson();
	}

	@Override
	public void onLocationItems(List<JSONObject> itemsForGps) {
		this.itemsForGps = itemsForGps;
		combineAndUpdateJson();
	}

	protected void combineAndUpdateJson() {
		// Combine whichever of the two lists have been received so far
		if (jsonAdapter != null) {
			List<Object> allItems = new ArrayList<Object>();
			if (beaconInfoList != null) {
				// Beacon entries come first, then location items. For example, 2 beacon infos and
				// 3 location items give 5 entries, with the beacons at positions 0 and 1.
				allItems.addAll(beaconInfoList);
			}
			if (itemsForGps != null) {
				allItems.addAll(itemsForGps);
			}
			jsonAdapter.update(allItems);
		}
	}

	@Override
	public void fetchData() {
	}

	@Override
	public void onItemClick(int id, ViewData item) {
		// The type is the metadata set in JSONAdapter.update, either "info" or "catalog_item";
		// other values do nothing.
		String type = item.getMetaDataString("list_item_type");
		if (type.equals("info")) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "information");
			// Information rows pass the row id from the list, while catalog rows pass the item's
			// own id.
			intent.putExtra("id", id);
			startActivity(intent);

		} else if (type.equals("catalog_item")) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "catalogitem");
			intent.putExtra("id", item.getId());
			startActivity(intent);
		}
	}

	public class JSONAdapter extends DataViewAdapter {
		public JSONAdapter(Activity activity, int resource) {
			super(activity, resource);
		}

		@Override
		public void update(Object data) {
			@SuppressWarnings("unchecked")
			List<Object> items_json = (List<Object>) data;
			// Cleared first, so a null list or a detached fragment leaves the list empty.
			items.clear();
			if (items_json != null && LocalInfoListFragment.this.getActivity() != null) {
				for (int i = 0; i < items_json.size(); i++) {
					Object jsonData = items_json.get(i);
					ViewData item = null;
					if (jsonData instanceof Beacon.BeaconInfo) {
						item = ViewDataHelper.createForNews((Beacon.BeaconInfo) jsonData);
						item.setMetaData("list_item_type", "info");

					} else if (jsonData instanceof JSONObject) {
						JSONObject json = (JSONObject) jsonData;
						// "name" wins over "description": an object with both becomes a catalog
						// item. An object with neither, or data of any other type, is skipped.
						if (json.has("name")) {
							item = ViewDataHelper.createForCatalogItem(json);
							item.setMetaData("list_item_type", "catalog_item");

						} else if (json.has("description")) {
							item = ViewDataHelper.createForNews(json);
							item.setMetaData("list_item_type", "info");
						}
					}

					if (item != null) {
						items.add(item);
					}
				}
			}
			// Runs after every update, including an empty one, so the refresh spinner always
			// stops.
			LocalInfoListFragment.this.refreshFinished();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// The position and total count let the theme style rows by where they sit in the
				// list.
				ThemeHelper.styleListItem(v, position, items.size());
			}
			return v;
		}
	}
}
