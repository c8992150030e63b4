/*
 * Shows a dialog listing the branches of the stored company as radio-button rows and saves the one
 * the user confirms as the branchId preference. onCreateDialog builds the view, creates the
 * adapter and starts a request for the company info, with the adapter passed to the task; the
 * adapter's update then turns the branches array into list items. The adapter's item list is the
 * shared state: update fills it, getView's radio clicks move the selected flag within it, and the
 * OK handler reads it back through getSelectedBranchId. The optional listener hears
 * onDialogPositive after a save and onDialogNegative on cancel.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBranchFragmentDialog extends DialogFragment
{
	/**
	 * Created anew in onCreateDialog and read by the OK handler, so what the user checked in the
	 * list is what gets saved.
	 */
	private JSONAdapter jsonAdapter;
	private ListView listView;
	
	private DialogListener dialogListener;
	
	public void setListener(DialogListener listener)
	{
		dialogListener = listener;
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_select_branch, null);
        builder.setView(view);
        
        jsonAdapter = new JSONAdapter(getActivity(), R.layout.listitem_branch);
        
        listView = (ListView)view.findViewById(R.id.listViewBranches);
        listView.setAdapter(jsonAdapter);
        
        // companyId defaults to 0 when nothing is stored, and the request is then sent with id=0.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int companyId = preferences.getInt("companyId", 0);
        
        // The adapter is handed to the task, so the list is filled later through update rather
        // than here.
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
        task.setRequest("servlet/companyinfo?action=get&id="+companyId);
        task.execute();
        
        
        PublishInfoManager publishInfoManager = PublishInfoManager.getInstance(getActivity().getApplicationContext());
        
        
        boolean branchIsLanguage = publishInfoManager.getBranchIsLanguage();
        
        // branchIsLanguage only decides which built-in string is passed as the second argument
        // with the selectBranchTitle key.
        String title = publishInfoManager.getStringForLocale("selectBranchTitle", getResources().getString(branchIsLanguage?R.string.selectlanguage:R.string.selectbranch));
        
        // For this one company id the title lookup is repeated with the selecteducation string as
        // the second argument; the key stays selectBranchTitle.
        if(companyId == 25769) {
        	title = publishInfoManager.getStringForLocale("selectBranchTitle", getResources().getString(R.string.selecteducation));

        } 
        builder.setTitle(title);
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int id) 
			{
	            // Cancelling goes through onCancel, which reports the negative outcome to the
	            // listener.
	            getDialog().cancel();
	        }
        });
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int id) 
			{
	            int selectedBranchId = jsonAdapter.getSelectedBranchId();
	            
	            // An id of 0 means no item carries the selected flag; then nothing is stored and
	            // the listener is not called.
	            if(selectedBranchId > 0)
	            {
	            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	            	SharedPreferences.Editor editor = preferences.edit();
	            	editor.putInt("branchId", selectedBranchId);
	            	// commit writes synchronously, so a listener reading branchId in
	            	// onDialogPositive already sees the new value.
	            	editor.commit();
	            	
	            	if(dialogListener != null)
	            		dialogListener.onDialogPositive(SelectBranchFragmentDialog.this);
	            	
	            	getDialog().dismiss();
	            }
	        }
        });
        
        return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Also reached when the dialog is cancelled by the back key, not only by the Cancel
		// button.
		if(dialogListener != null)
    		dialogListener.onDialogNegative(this);
		super.onCancel(dialog);
	}
	 
	
	public class JSONAdapter extends DataViewAdapter
	{	
		public JSONAdapter(Activity context, int layoutResourceID) 
		{
			super(context, layoutResourceID);
		}
		
		/**
		 * Returns the id of the first item flagged selected, or 0 when none is, for example before
		 * the response arrived or when the stored branchId matched no branch.
		 */
		public int getSelectedBranchId()
		{
			for(ViewData viewData : items)
			{
				if(viewData.getMetaDataBoolean("selected", false))
					return viewData.getId();
			}
			return 0;
		}
		
		@Override
		public void update(Object object) 
		{
			JSONObject jsonObject = (JSONObject)object;
            if (jsonObject != null) 
            {
            	
            	// Runs for every non-null object, even one without a branches key, which leaves
            	// the list empty.
            	items.clear();
            	
            	if (jsonObject.has("branches")) 
                {
                    try 
                    {
                        JSONArray array = jsonObject.getJSONArray("branches");
                        
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SelectBranchFragmentDialog.this.getActivity());
                        // A stored branch that appears in the response starts out checked, so
                        // pressing OK without touching the list keeps it.
                        int branchId = preferences.getInt("branchId", 0);

                        for (int i = 0; i < array.length(); i++) 
                        {
                            JSONObject branch = (JSONObject)array.get(i);
                            
                            ViewData viewData = new ViewData();
                            viewData.setId(branch.getInt("id"));
                            viewData.getViewData().put(R.id.branchRadioButton, branch.getString("name"));
                            if(branch.getInt("id") == branchId)
                            	viewData.setMetaData("selected", true);

                            items.add(viewData);
                        }
                        
                        
                        
                    } catch (JSONException e) {
                        
                    	// Items added before a malformed entry stay in the list; later entries are
                    	// not added.
                    	L.e("JSONAdapter.update", e);
                    }
                }
            }

            // Runs even for a null object, redrawing the unchanged list.
            notifyDataSetChanged();
        }
		
	
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = super.getView(position, convertView, parent);

			final ViewData finalViewData = (ViewData)getItem(position);
			
			RadioButton radioButton = (RadioButton)v.findViewById(R.id.branchRadioButton);
			// The checked state is rebuilt from metadata on every bind because row views are
			// recycled; without it a reused row would show a stale check.
			radioButton.setChecked(finalViewData.getMetaDataBoolean("selected", false));
			
			radioButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Sets the flag true only on items whose id equals the clicked one and false
					// on all others; the redraw then brings every visible radio button in line.
					for(ViewData viewData : items)
						viewData.setMetaData("selected", finalViewData.getId() == viewData.getId());
					
					notifyDataSetChanged();
				}
			});
	        return v;
	    }
	}

}
