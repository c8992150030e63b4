/*
 * Shows a news block with a fixed header, the description text and a small image of one
 * information item, and opens that item when tapped. Built with a type, it first fetches the
 * branch's item list for that type and takes the first item's id; built with an id, it goes
 * straight to the detail request. The detail callback then starts an image request, so up to three
 * network calls run in a chain, each started from the previous callback. infoId is set only when
 * the detail load starts, so in the type case a tap before then passes 0.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.InformationFragment;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoHomeView extends HomeViewBaseLayout implements View.OnClickListener {
	
	/**
	 * Non-null only for the type-based constructor; decides between loadInfoList and a direct
	 * loadInfo.
	 */
	protected String infoType;
	private TextView textView;
	private TextView headerTextView;
	private ImageView imageView;
	private int infoId;

	public InfoHomeView(Context context, JSONObject json, String infoType) {
		this(context, json, infoType, 0);
	}
	public InfoHomeView(Context context, JSONObject json, int infoId) {
		this(context, json, null, infoId);
	}

	private InfoHomeView(Context context, JSONObject json, String infoType, int infoId) {
		super(context);
		this.infoType = infoType;
		this.infoId = infoId;
		
		PreferenceManager.getDefaultSharedPreferences(getContext());
		
		int buttonTextColor = 0;
		String btnTextColor = json.optString("btnTextColor", "").trim();
		// An empty btnTextColor means black text; any other value must be a colour that
		// Color.parseColor accepts, or it throws.
		buttonTextColor = (btnTextColor.length() == 0) ? Color.BLACK : Color.parseColor(btnTextColor);
		
		View item = LayoutInflater.from(context).inflate(R.layout.home_view_image_text_item, this, true);
		imageView = (ImageView)item.findViewById(R.id.imageView);
		headerTextView = (TextView)item.findViewById(R.id.headerTextView);
		headerTextView.setText("Het laatste nieuws");
		headerTextView.setTextColor(buttonTextColor);
		headerTextView.setVisibility(View.VISIBLE);
		textView = (TextView)item.findViewById(R.id.textView);
		textView.setTextColor(buttonTextColor);
	
		// With no type and an id of 0, nothing is loaded and the block keeps the layout's empty
		// content.
		if (infoType != null) {
			loadInfoList();
		} else if (infoId > 0) {
			loadInfo(infoId);
		}
		setOnClickListener(this);
	}

	private void loadInfoList() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				// Anything other than a JSONObject with a non-empty items array is ignored,
				// leaving the block empty.
				if (data != null && (data instanceof JSONObject) ) {
					JSONArray items = ((JSONObject)data).optJSONArray("items");
					if (items != null) {
						// Only the first item is shown; an id of 0 or less is ignored.
						JSONObject item = items.optJSONObject(0);
						if (item != null) {
							int infoId = item.optInt("id",0);
							if (infoId > 0) {
								loadInfo(infoId);
							}
						}
					}
				}

			}
		}, getContext());
		int branchId = pref.getInt("branchId", 0);
		// branchId from shared preferences, 0 when unset, limits the list to the current branch.
		task.setRequest("servlet/info?type=" + infoType + "&id=" + branchId);
		task.execute();		
	}
	
	private void loadInfo(int infoId) {
		// Stored before the request completes, so onClick opens the same item that is being
		// loaded.
		this.infoId = infoId;
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				if (data != null && (data instanceof JSONObject) ) {
					JSONObject infoItem = (JSONObject)data;
					textView.setText(infoItem.optString("description"));
					// A missing imageId still issues an image request, with id 0.
					int imageId = infoItem.optInt("imageId", 0);
				
					RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
						@Override
						public void update(Object data) {
							imageView.setImageBitmap((Bitmap)data);							
						}
					}, getContext());
					// Requested at 70 dp converted to pixels for this screen's density.
					imageTask.setRequest(imageId, ViewHelper.scaleDPtoPixel(getContext(), 70));
					imageTask.execute();
				}					
			}
		}, getContext());
		task.setRequest("servlet/info?type=detail&id=" + infoId);
		task.execute();		
	}

	@Override
	public void onClick(View v) {
		// Passes whatever infoId holds at tap time, which is 0 until a detail load has started.
		FragmentHelper.startActivity(InformationFragment.class, 
				getContext(), 
				this.infoId);
	}
	
}
