/*
 * Shows a list of profile entries passed in as a JSON array in the intent's "id" extra, and hands
 * each one to ProfileItemFragment for editing. The array lives in profileItemJsonArray, which the
 * adapter's update() also assigns, while selectedIndex records which element an edit belongs to.
 * An edit returning RESULT_OK replaces that element and any other result removes it. The menu's
 * add item appends an empty object before opening the editor. Back sets the whole array as the
 * activity result under "result".
 */
package nl.jalsatia.social.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileItemListFragment extends ListFragmentBase implements GenericFragmentActivity.BackPressedListener{

	private static final int REQUEST_CODE_PROFILE_ITEM = 1;
	private JSONArray profileItemJsonArray;
	/**
	 * Position in profileItemJsonArray of the entry being edited; set before each editor launch
	 * and read in onActivityResult.
	 */
	private int selectedIndex;
	private ImageButton deleteButton;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setListAdapter(new JSONAdapter(getActivity(),R.layout.listitem));
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        return v;
    }
	
	/**
	 * Parses the "id" extra as a JSON array and passes it to the adapter, which also stores it in
	 * profileItemJsonArray; without the extra the list shows only its header.
	 */
	public void fetchData(){
		
		try{
			if(getActivity().getIntent() != null){
				String jsonString = getActivity().getIntent().getStringExtra("id");
				
				if(jsonString != null){
					profileItemJsonArray = new JSONArray(jsonString);
					jsonAdapter.update(profileItemJsonArray);
				}
				else{
					jsonAdapter.update(null);
				}
			}
		}
		catch(JSONException e){
			L.e("ProfileItemListFragment.fetchData", e);
		}
	}
	
	public void onItemClick(int position, ViewData viewData){
		try{
			// Only entry rows carry "index" metadata, so clicks on the header row do nothing.
			if(viewData.getMetaData("index") != null){
				String jsonString = viewData.getMetaDataString("json");
				selectedIndex = viewData.getMetaDataInteger("index");
				FragmentHelper.startActivityForResult(ProfileItemFragment.class, getActivity(), REQUEST_CODE_PROFILE_ITEM, jsonString);
			}
		}
		catch(Exception e){
			L.e("ProfileItemListFragment.onItemClick", e);
		}
	}

	@Override
	public boolean onBackPressed() {
		try{
			Intent i = new Intent();
			// With no array yet, an empty array is returned instead of no result.
			JSONArray result = profileItemJsonArray != null ? profileItemJsonArray : new JSONArray();
			i.putExtra("result", result.toString());
			getActivity().setResult(Activity.RESULT_OK, i);
		}
		catch(Exception e){
			L.e("ProfileItemListFragment.onBackPressed", e);
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
        	
        	try{
	            if (requestCode == REQUEST_CODE_PROFILE_ITEM && data != null && data.hasExtra("result")) {
	            	
	            	String resultJSON = data.getStringExtra("result");
	            	
	            	// The length check keeps put from writing past the end; put at an existing
	            	// index replaces that element.
	            	if(resultJSON != null && profileItemJsonArray != null && profileItemJsonArray.length() > selectedIndex){
	            		JSONObject result = new JSONObject(resultJSON);
	            		profileItemJsonArray.put(selectedIndex, result);
	            		jsonAdapter.update(profileItemJsonArray);
	            	}
	            }
        	}
        	catch(Exception e){
        		L.e("AccountFragment.onActivityResult", e);
        	}
        }
        else{
        	// Any other result removes the selected item
        	try{
        		// Rebuilds the array without the element at selectedIndex; for example, with three
        		// entries and selectedIndex 1, elements 0 and 2 remain in order. A newly added
        		// empty entry whose editor ends without RESULT_OK is therefore removed again.
        		JSONArray profileItemJSONArrayCopy = new JSONArray();
        		for(int x=0; x<profileItemJsonArray.length(); x++){
        			if(x != selectedIndex)
        				profileItemJSONArrayCopy.put(profileItemJsonArray.get(x));
        		}
        		profileItemJsonArray = new JSONArray();
        		for(int x=0; x<profileItemJSONArrayCopy.length(); x++)
        			profileItemJsonArray.put(profileItemJSONArrayCopy.get(x));
        		
        		L.d(profileItemJsonArray);
        		jsonAdapter.update(profileItemJsonArray);
        	}
        	catch(Exception e){
        		L.e("AccountFragment.onActivityResult", e);
        	}
        }
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		menu.clear();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		BitmapDrawable icon = (BitmapDrawable)getResources().getDrawable(R.drawable.ic_menu_add);
		// Tints the add icon with the stored headerTextColor, black by default; the item id 2 is
		// the one matched in onOptionsItemSelected.
		icon.setColorFilter(Color.parseColor(sharedPref.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
        MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, "Toevoegen").setIcon(icon);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
        super.onCreateOptionsMenu(menu, inflater);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        case 2:
        	// Appends an empty object and points selectedIndex at it; with two entries the new one
        	// gets index 2. The list is not refreshed here but when the editor's result arrives.
        	if(profileItemJsonArray == null)
        		profileItemJsonArray = new JSONArray();
        	
        	JSONObject item_ = new JSONObject();
        	profileItemJsonArray.put(item_);
        	selectedIndex = profileItemJsonArray.length() - 1;
        	FragmentHelper.startActivityForResult(ProfileItemFragment.class, getActivity(), REQUEST_CODE_PROFILE_ITEM, item_.toString());
            return true;
         default:
             return super.onOptionsItemSelected(item);
         }
    }
	
	public class JSONAdapter extends DataViewAdapter{
		
		public JSONAdapter(Activity activity, int resource) {
			super(activity, resource);
		}
		
		/**
		 * Rebuilds the rows from the array: a header row first, then one row per element. Each
		 * element row holds its name, an optional image (a cached file path preferred over a
		 * server id), and "json" and "index" metadata. Passing null also clears
		 * profileItemJsonArray and leaves only the header.
		 */
		public void update(Object data){
			
			profileItemJsonArray = (JSONArray)data;
			items.clear();
			
			//Header
			ViewData viewData = new ViewData();
        	viewData.setLayoutId(R.layout.listitem_header_large);
        	
        	final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        	final int companyId = sharedPref.getInt("companyId", 0);
			
			// Any other companyId gets a header row without title or description.
			if(companyId == 3891 || companyId == 23719){
				viewData.getViewData().put(R.id.textViewTitle, "Dieren");
				viewData.getViewData().put(R.id.textViewDescription, "Met de + rechtsboven kunt u uw dieren toevoegen." +
		        			" Zo kunnen wij u beter van dienst zijn.");
			}
			else if(companyId == 12345){
				viewData.getViewData().put(R.id.textViewTitle, "Kentekens");
				viewData.getViewData().put(R.id.textViewDescription, "Met de + rechtsboven kunt u uw kentekens toevoegen." +
		        			" Zo kunnen wij u beter van dienst zijn.");
			}
			
        	items.add(viewData);
        	
        	if(profileItemJsonArray != null && getActivity() != null && getActivity().getIntent() != null){
	        	try{
	        		
	        		for(int x=0; x<profileItemJsonArray.length(); x++){
	        			JSONObject object = profileItemJsonArray.getJSONObject(x);
	        			ViewData item = new ViewData();
	        			// An element without a name gets a row with an empty name.
	        			item.getViewData().put(R.id.TextViewName, object.optString("name"));
	        			
	        			if(!object.isNull("imageTempFile")){
        				
		    				File file = new File(object.getString("imageTempFile"));
		    				item.getViewData().put(R.id.imageViewInfo, file);
		    			}
		    			else if(!object.isNull("imageId")){
		    				
		    				int imageId = object.getInt("imageId");
		    				item.getViewData().put(R.id.imageViewInfo, imageId);
		    			}
	        			item.setMetaData("json", object.toString());
	        			item.setMetaData("index", x);
	        			items.add(item);
	        		}
	        	}
	        	catch(JSONException e){
	        		// A JSON error ends the loop, keeping the rows built so far.
	        		L.e("JSONAdapter.update", e);
	        	}
        	}
        	
        	refreshFinished();
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is styled by its position and by the total row count, which includes the
			// header.
			View result = super.getView(position, convertView, parent);
			
			if(result != null)
				ThemeHelper.styleListItem(result, position, items.size());
			
			return result;
		}
	}
}
