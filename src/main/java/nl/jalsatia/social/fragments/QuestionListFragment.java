/*
 * Lists the questions of the stored branch, fetched from servlet/question, with login and messages
 * rows placed above them when preferences enable them. fetchData starts the request and
 * JSONAdapter.update rebuilds the rows from each response. onItemClick opens BasePortraitActivity
 * with an activity extra that names the screen to show; a question row also passes its JSON on for
 * QuestionFragment.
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

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListFragment extends ListFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_question));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public class JSONAdapter extends DataViewAdapter {

		public JSONAdapter(Activity context, int resource) {
			super(context, resource);
		}

		@Override
		public void update(Object data) {
			final JSONObject detailData = (JSONObject) data;
			// Rows are rebuilt from scratch on every response, so a change in login state shows on
			// the next refresh.
			items.clear();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

			// The login row appears only when loginVisible is set; once registered it reads
			// Ingelogd als with the stored first and last name, otherwise Inloggen.
			if (preferences.getBoolean("loginVisible", false)) {
				ViewData pair = new ViewData();
				pair.setLayoutId(R.layout.listitem_communication);
				pair.setMetaData("type", "login");
				boolean loginRegistered = preferences.getBoolean("loginRegistered", false);
                if (loginRegistered) {
                    String firstname = preferences.getString("firstname", "");
                    String lastname = preferences.getString("lastname", "");
				    pair.getViewData().put(R.id.textViewName, "Ingelogd als " + firstname + " " + lastname);
                }
				else {
				    pair.getViewData().put(R.id.textViewName, "Inloggen");
                }
				items.add(pair);
				// The messages row needs both the visible login row and a registered login.
				if (loginRegistered) {
					pair = new ViewData();
					pair.setLayoutId(R.layout.listitem_communication);
					pair.setMetaData("type", "messages");
					pair.getViewData().put(R.id.textViewName, "Lees uw berichten");
					items.add(pair);
				}
			}

			// Question rows follow the login rows. A null response or a detached fragment leaves
			// only the login rows, and a response without items adds none.
			if (detailData != null && getActivity() != null) {
				Intent intent = getActivity().getIntent();
				if (intent != null) {
					try {
						if (detailData.has("items")) {
							JSONArray jsonArray = detailData.getJSONArray("items");
							for (int i = 0; i < jsonArray.length(); i++) {
								items.add(ViewDataHelper.createForQuestion(jsonArray.getJSONObject(i)));
							}
						}
					} catch (JSONException ex) {
						// A bad item stops the loop and keeps the rows added before it.
						L.e("JSONAdapter.update", ex);
					}
				}
			}
			// Also reached when no question rows were added, so a failed response still ends the
			// refresh.
			refreshFinished();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			View rowView = super.getView(position, view, viewGroup);
			if (rowView != null) {
				// Styling gets the position and row count, and the count includes the login rows.
				ThemeHelper.styleListItem(rowView, position, items.size());
			}
			return rowView;
		}
	}

	@Override
	public void fetchData() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With no stored branch the request is sent with id 0.
		int id = sharedPrefs.getInt("branchId", 0);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
		task.setRequest("servlet/question?action=list&id=" + id);
		task.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}
	
	@Override
	public void onItemClick(int position, ViewData object) {
		// Rows are told apart by their type metadata; any row that is neither login nor messages
		// is treated as a question.
		if ("login".equals(object.getMetaDataString("type"))) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "login");
			startActivity(intent);
		}
		else if ("messages".equals(object.getMetaDataString("type"))) {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "messages");
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
			intent.putExtra("activity", "question");
			// The question metadata goes as a string, which QuestionFragment parses back into a
			// JSONObject.
			intent.putExtra("question", object.getMetaData("question").toString());
			startActivity(intent);
		}
	}
}
