/*
 * Builds the shared screen for list fragments: a vertical layout holding a pull-to-refresh
 * container around a ListView, plus an optional fixed-height toolbar. Subclasses hand in a
 * DataViewAdapter through setListAdapter and implement fetchData and onItemClick. Pull-to-refresh
 * asks the BranchManager singleton to refresh, and the fragment listens to that manager while its
 * view exists. Each branch selection calls update, which styles the view, may hide the home view
 * and then calls fetchData. If update runs before an activity or adapter exists, it waits until
 * the next onResume; subclasses stop the spinner by calling refreshFinished when data arrives.
 */
package nl.jalsatia.social.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.ThemeHelper;

import org.json.JSONObject;

public abstract class ListFragmentBase extends Fragment implements BranchManager.BranchListener {
	private static Calendar lastFullscreenAdCalendar;

	protected SwipeRefreshLayout masterView;
	protected ListView listView;
	protected DataViewAdapter jsonAdapter;

	/**
	 * Set when update had to give up; onResume checks it and clears it once.
	 */
	private boolean updateOnShow = false;
	private boolean styleBackground = true;
	private boolean hideBackButton = false;
	private boolean allowAdFullscreen = false;
	/**
	 * Read only in onCreateView, so setShowToolBar must be called before the view is built to have
	 * any effect.
	 */
	private boolean showToolbar;

	private RelativeLayout toolBarLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout mainview = new LinearLayout(getActivity());
		mainview.setOrientation(LinearLayout.VERTICAL);
		mainview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		PreferenceManager.getDefaultSharedPreferences(getActivity());
		int toolbarHeight = 0;
		if (showToolbar) {
			// The same pixel value is used as the toolbar height and, negated, as its top margin.
			toolbarHeight = ViewHelper.scaleDPtoPixel(getActivity(), 50);
		}

		masterView = new SwipeRefreshLayout(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		masterView.setLayoutParams(lp);
		mainview.addView(masterView);
		masterView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			// Drag down to refresh
			@Override
			public void onRefresh() {
				// The application context is handed over before each refresh, not the activity, so
				// the manager holds no reference to this screen.
				BranchManager.getInstance().setContext(getActivity().getApplicationContext());
				BranchManager.getInstance().refresh();
			}
		});

		listView = new ListView(getActivity());
		LinearLayout.LayoutParams lpTotal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(lpTotal);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);

		// Subclasses call setListAdapter before super.onCreateView, so the adapter is normally
		// present here; setListAdapter covers an adapter set after the view exists.
		if (jsonAdapter != null) {
			listView.setAdapter(jsonAdapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// On selecting an item
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ViewData item = (ViewData) parent.getItemAtPosition(position);
				// Rows marked with the "header" metadata flag are not clickable. The row id, cast
				// from long to int, is passed on as the index.
				if (item != null && !item.getMetaDataBoolean("header", false)) {
					ListFragmentBase.this.onItemClick((int) id, item);
				}
			}
		});

		masterView.addView(listView);

		if (showToolbar) {
			// insert toolbar (start)
			toolBarLayout = new RelativeLayout(getActivity());
			toolBarLayout.setBackgroundResource(R.color.listitembackground);
			LinearLayout.LayoutParams lpToolbar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
			// The swipe container already fills the full height, so a toolbar added below it would
			// fall outside the screen. A margin of minus its own height pulls it back up to
			// overlap the last toolbarHeight pixels of the list.
			lpToolbar.topMargin = -toolbarHeight;
			lpToolbar.gravity = Gravity.CENTER_HORIZONTAL;
			toolBarLayout.setLayoutParams(lpToolbar);
			mainview.addView(toolBarLayout);
		}

		// Paired with the removal in onDestroyView, so each created view registers exactly once.
		BranchManager.getInstance().addBranchListener(this);

		return mainview;
	}

	// Successfully refreshed
	// Remove 'refreshing...' icon
	public void refreshFinished() {
		// Needs onCreateView to have run first, since masterView is only assigned there.
		masterView.setRefreshing(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called only from update, after the activity and adapter checks pass. Implementations load
	 * data and feed it to jsonAdapter.
	 */
	public abstract void fetchData();

	public abstract void onItemClick(int index, ViewData viewData);

	protected void setAllowAdFullscreen(boolean allowAdFullscreen) {
		this.allowAdFullscreen = allowAdFullscreen;
	}

	protected void setShowToolBar(boolean showToolbar) {
		this.showToolbar = showToolbar;
	}

	protected void setStyleBackground(boolean styleBackground) {
		this.styleBackground = styleBackground;
	}

	protected void setHideBackButton(boolean hideBackButton) {
		this.hideBackButton = hideBackButton;
	}

	/**
	 * Null unless the toolbar was enabled and the view has been created.
	 */
	protected RelativeLayout getToolbar() {
		return toolBarLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		BranchManager.getInstance().removeBranchListener(this);
		super.onDestroyView();
	}

	@Override
	public void onBranchSelected(JSONObject branchData) {
		// Every branch change reloads the list through update, which may postpone the work until
		// onResume.
		update();
	}

	/**
	 * Works before or after the view exists: the ListView is attached here if present, otherwise
	 * in onCreateView.
	 */
	protected void setListAdapter(DataViewAdapter jsonAdapter) {
		this.jsonAdapter = jsonAdapter;
		if (listView != null) {
			listView.setAdapter(jsonAdapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (updateOnShow) {
			// The flag is cleared before calling update, so if update has to wait again it sets
			// the flag anew.
			updateOnShow = false;
			update();
		}
	}

	public void update() {
		if (getActivity() == null || jsonAdapter == null) {
			updateOnShow = true;
			return;
		}
		if (styleBackground) {
			ThemeHelper.styleBackground(getActivity(), masterView);
		}

		if (hideBackButton) {
			// Hides both the home view and its parent container, but only if the activity's layout
			// contains one.
			View homeView = getActivity().findViewById(android.R.id.home);
			if (homeView != null) {
				((View) homeView.getParent()).setVisibility(View.GONE);
				homeView.setVisibility(View.GONE);
			}
		}

		fetchData();
	}
}
