/*
 * Main screen built on MainActivitySuperBase: a drawer layout with a toolbar, a navigation view
 * and a scrollable vertical container for home views. After a branch is selected the base setup
 * runs first, then a background image loads in the background and HomeInfoManager fills the drawer
 * items and the home views. The activity's resume, pause and destroy are passed on to each
 * HomeView child as resume, pause and stop. Back closes an open drawer first, then pops the
 * fragment back stack, and only then leaves the activity.
 */
package nl.jalsatia.social.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.common.api.GoogleApiClient;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.views.homeview.HomeView;

import org.json.JSONObject;

public class MainNavigationDrawer extends MainActivitySuperBase implements
        NavigationView.OnNavigationItemSelectedListener {
	private DrawerLayout		drawer;
	private NavigationView		navigationView;
	private LinearLayout		mainContent;
	private GoogleApiClient		client;
	private	LinearLayout		homeViewContainer;

	private	JSONObject			publishJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and toolbar are installed before super.onCreate, because the base onCreate styles
		// whatever getSupportActionBar returns and starts the branch refresh whose
		// onBranchSelected uses mainContent, navigationView and homeViewContainer.
		setContentView(R.layout.activity_main_navigation_drawer);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		mainContent = (LinearLayout) findViewById(R.id.mainContent);

		// Home views go in a vertical LinearLayout wrapped in a ScrollView, so a long list scrolls
		// inside mainContent; the inner layout gets FrameLayout params because a ScrollView is a
		// FrameLayout.
		ScrollView	scrollView=new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainContent.addView(scrollView);

		homeViewContainer=new LinearLayout(this);
		homeViewContainer.setOrientation(LinearLayout.VERTICAL);
		homeViewContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.addView(homeViewContainer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The toggle ties the drawer to the toolbar's navigation button, and syncState sets its
		// icon to the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
		this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);

		navigationView.setNavigationItemSelectedListener(this);

		toggle.syncState();

		super.onCreate(savedInstanceState);
	}

	/**
	 * Base setup runs first so jsonBranch and the theme are in place; the content is built only
	 * when the publish info JSON loaded, and any exception is logged, which leaves the screen as
	 * it was.
	 */
	public void onBranchSelected(JSONObject jsonBranch){
		L.d("MainNavigationDrawer onBranchSelected");
		super.onBranchSelected(jsonBranch);

		try{
			SharedPreferences	prefs=PreferenceManager.getDefaultSharedPreferences(MainNavigationDrawer.this);

			publishJson=PublishInfoManager.getInstance(this).getJson();

			if (publishJson!=null){
				// A stored background image id of 0 means none; otherwise the bitmap is fetched in
				// the background and set on mainContent when the handler receives it.
				int				backgroundImageId	=prefs.getInt("backgroundImageId", 0);
				if(backgroundImageId!=0){
					RequestImageAsyncTask	asyncTask=new RequestImageAsyncTask(new RequestDataHandler(){public void update(Object object){
						BitmapDrawable	drawable=new BitmapDrawable(getResources(), (Bitmap)object);
						mainContent.setBackgroundDrawable(drawable);
					}}, MainNavigationDrawer.this);
					asyncTask.setRequest(backgroundImageId, 600);
					asyncTask.execute();
				}

				// HomeInfoManager fills the drawer menu and the home view container for this
				// activity.
				HomeInfoManager	homeInfoManager=HomeInfoManager.getInstance(this);
				homeInfoManager.updateNavigationView(MainNavigationDrawer.this, navigationView);
				homeInfoManager.updateHomeViews(MainNavigationDrawer.this, homeViewContainer);
			}
		}	
		catch(Exception e){
			L.e(e);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Only HomeView children are resumed, after the base resume; other views in the container
		// are skipped.
		for(int t=0; t<homeViewContainer.getChildCount(); t++){
			View	view=homeViewContainer.getChildAt(t);
			if (view instanceof HomeView){
				((HomeView)view).resume();
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pauses the HomeView children after the base pause, mirroring onResume.
		for(int t=0; t<homeViewContainer.getChildCount(); t++){
			View	view=homeViewContainer.getChildAt(t);
			if (view instanceof HomeView){
				((HomeView)view).pause();
			}
		}
	}

	@Override
	protected void onDestroy(){
		// The static HomeInfoManager keeps this activity for its drawer items, so it goes with it,
		// and the home views end their timers.
		HomeInfoManager.getInstance(this).destroy();
		for(int t=0; t<homeViewContainer.getChildCount(); t++){
			View	view=homeViewContainer.getChildAt(t);
			if (view instanceof HomeView){
				((HomeView)view).stop();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
		else {
			if (getFragmentManager().getBackStackEntryCount()>0) {
				getFragmentManager().popBackStack();
			}
			else{
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Every drawer item only closes the drawer; returning true marks the item as selected.
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
}
