/*
 * Base activity that ties the main screen to the shared BranchManager and RadioStreamManager
 * singletons. onCreate gives the device a lasting random id, registers this activity as a listener
 * and asks BranchManager to refresh, and onDestroy undoes the registration. A branch that arrives
 * through onBranchSelected is kept in jsonBranch and drives the theme colors, the beacon and GPS
 * permission requests, the Bluetooth beacon service and geofencing. The options menu holds an
 * optional branch-settings item (id 1) and an optional radio play item (id 2), which listener
 * callbacks refresh. handleIntent routes launch intents with a message, information or voucher
 * action.
 */
package nl.jalsatia.social.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

import nl.jalsatia.social.GCMHelper;
import nl.jalsatia.social.R;
import nl.jalsatia.social.beacon.BeaconManager;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.firebase.SocialFirebaseHelper;
import nl.jalsatia.social.geofence.GeofenceManager;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyManager;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONObject;

public class MainActivitySuperBase extends AppCompatActivity implements BranchManager.CompanyListener, BranchManager.BranchListener, RadioStreamManager.RadioStreamStateListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Last branch passed to onBranchSelected; null until then, and the beacon, GPS and geofence
	 * steps read their flags from it.
	 */
	private	JSONObject	jsonBranch;

	/**
	 * Request codes that let onRequestPermissionsResult tell the three-permission beacon request
	 * from the location-only request.
	 */
	private final static	int	REQUEST_CODE_BLUETOOTH	= 1;
	private final static	int	REQUEST_CODE_GPS		= 2;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		SharedPreferences	prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// A new UUID is made only when none is stored, so the id stays the same across launches;
		// commit writes it synchronously.
		if(prefs.getString("deviceId", null)==null){
			SharedPreferences.Editor ed=prefs.edit();
			ed.putString("deviceId", UUID.randomUUID().toString());
			ed.commit();
		}

		L.setContext(this);

		// Styling the ActionBar via a ThemeHelper
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.styleActionBar(this, actionBar);
			actionBar.setLogo(null);
		}

		SocialFirebaseHelper.createDefaultNotificationChannel(this);

		// BranchManager gets the application context and, separately, this activity itself.
		BranchManager.getInstance().setContext(getApplicationContext());
		BranchManager.getInstance().setActivity(this);
		BranchManager.getInstance().addCompanyListener(this);
		BranchManager.getInstance().addBranchListener(this);
		// refresh is called only after both listeners are registered, so a company or branch it
		// reports can reach this activity.
		BranchManager.getInstance().refresh();

		RadioStreamManager.getInstance().setContext(getApplicationContext());
		RadioStreamManager.getInstance().addStateChangeListener(this);

		// The launching intent goes through the same routing as the later ones delivered to
		// onNewIntent.
		if (getIntent()!=null){
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onDestroy(){
		// Removes exactly what onCreate added: both BranchManager listeners and the radio state
		// listener.
		BranchManager.getInstance().removeCompanyListener(this);
		BranchManager.getInstance().removeBranchListener(this);
		BranchManager.getInstance().destroy();
		RadioStreamManager.getInstance().removeStateChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
		try{
			// The loyalty upload runs on every resume while the loyalty preference is true; any
			// exception is logged so the resume itself goes on.
			boolean			loyalty		=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("loyalty", false);
			if(loyalty){
				LoyaltyManager.getInstance(this).sendLoyaltyToServer();
			}
		}
		catch(Exception e){
			L.e("MainActivityBase.onResume", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent){
		handleIntent(intent);
	}

	/**
	 * Routes on the action's prefix: showmessage and showvoucher match in any case,
	 * ShowInformation only with that exact case. An intent whose lensTimerNotification extra is
	 * true is left alone.
	 */
	protected void handleIntent(Intent intent){
		if (intent!=null){
			boolean	run=!intent.getBooleanExtra("lensTimerNotification", false);

			if (run){
				if (intent.getAction()!=null){
					if (intent.getAction().toLowerCase().startsWith("showmessage")){
						int	id=intent.getIntExtra("id", 0);
						// A missing id reads as 0 and shows nothing; removing the id means a later
						// pass over the same Intent object finds 0 and does not show the dialog
						// again.
						if (id>0){
							intent.removeExtra("id");

							// The dialog has only a close button and cannot be cancelled by back
							// or an outside touch, so the user must press that button.
							AlertDialog.Builder	builder=new AlertDialog.Builder(this);
							builder.setTitle(intent.getStringExtra("title"));
							builder.setMessage(intent.getStringExtra("message"));
							builder.setPositiveButton("Sluiten", null);
							builder.setCancelable(false);

							AlertDialog	alertDialog=builder.create();
							alertDialog.show();
						}
					}
					else if (intent.getAction().startsWith("ShowInformation")){
						// Same id rule as for messages: only a positive id opens the information
						// screen, and the id is removed so it fires once per Intent object.
						int	id=intent.getIntExtra("id", 0);
						if (id>0){
							intent.removeExtra("id");

							Intent	infoIntent=new Intent(this, BasePortraitActivity.class);
							infoIntent.putExtra("activity", "information");
							infoIntent.putExtra("id", id);
							startActivity(infoIntent);
						}
					}
					else if (intent.getAction().toLowerCase().startsWith("showvoucher")){
						ActionHelper.performAction(this, "voucherlist");
					}
				}
			}
		}
	}

	/**
	 * oneBranchOnly counts as true when unset; the settings item that onCreateOptionsMenu adds
	 * with id 1 is then dropped from a menu already built, and removeItem does nothing if that id
	 * is absent.
	 */
	public void onCompanySelected(JSONObject jsonCompany){
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("oneBranchOnly", true)){
			if (menu!=null){
				if (menu.size()>0){
					menu.removeItem(1);
				}
			}
		}
		else{
			// Several branches: the menu is built again, now with the settings item.
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Menu passed to onCreateOptionsMenu; it stays null until the system builds the menu, which
	 * onCompanySelected checks.
	 */
	private	Menu					menu;

	/**
	 * Keeps the branch, restyles the action bar and status bar, checks messaging registration,
	 * hides the home icon and refreshes the play item. It then runs checkBeacons and checkGps,
	 * which read the jsonBranch set here.
	 */
	public void onBranchSelected(JSONObject jsonBranch){
		this.jsonBranch=jsonBranch;

		ThemeHelper.styleActionBar(this, getSupportActionBar());
		SharedPreferences	prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both stored colors must be strings Color.parseColor accepts, such as #RRGGBB; the
		// defaults apply when a key is unset.
		int					headerColor=Color.parseColor(prefs.getString("headerColor", "#555555"));
		int					headerTextColor=Color.parseColor(prefs.getString("headerTextColor", "#000000"));
		// setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
		// bar.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			Window	theWindow=getWindow();
			float	hsv[]=new float[3];  
			Color.colorToHSV(headerColor, hsv);
			float	hsvText[]=new float[3];  
			Color.colorToHSV(headerTextColor, hsvText);

			// status bar uses the darker of both colors, darkened a bit more
			hsv=hsv[2]>hsvText[2]?hsvText:hsv;
			// Example: header #336699 has value 0.6 and text #FFFFFF has 1.0, so the header's HSV
			// is used and its value becomes 0.51. With the defaults #555555 (about 0.33) and
			// #000000 (0.0) the text color is darker and the bar stays black.
			hsv[2]*=0.85;
			theWindow.setStatusBarColor(Color.HSVToColor(hsv));
		}

		// A registration failure is only logged, so the rest of the branch setup still runs.
		try{
			GCMHelper.checkGoogleRegistration(this);
		}
		catch(Exception e){
			L.e(e);
		}

		//hide app icon top left
		//find by id
		View	homeView		=findViewById(android.R.id.home);
		// If the platform home view is found, it and its parent are hidden; otherwise the action
		// bar's home and up display is switched off.
		if (homeView!=null){
			View parent	=(View) homeView.getParent();
			parent.setVisibility(View.GONE);
			homeView.setVisibility(View.GONE);
		}
		else{
			ActionBar actionBar=getSupportActionBar();
			if (actionBar!=null){
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
			}
		}

		// playMenuItem stays null until onCreateOptionsMenu has added the play item.
		if (playMenuItem!=null){
			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}

		checkBeacons();
		checkGps();
	}

	@SuppressLint("NewApi")
	private void checkBeacons(){
		// Bluetooth LE scanning needs API 18, so below it only geofencing is updated. A null
		// jsonBranch throws inside the try and is only logged.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			try{
				boolean	needBeacon=jsonBranch.has("beaconModule")&&jsonBranch.getBoolean("beaconModule");

				if (needBeacon&&!Constants.isUITestForScreenshots){
					// From Marshmallow on, the three permissions are requested at runtime and
					// initBluetooth waits for onRequestPermissionsResult; older versions grant
					// them at install, so the service starts at once.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_CODE_BLUETOOTH);
					}
					else{
						initBluetooth();
					}
				}
			}
			catch(Exception e){
				L.e("checkBeacons error", e, "Beacon");
			}
		}

		// Runs whatever the beacon permission outcome, and also below API 18.
		updateGeofencing();
	}

	@SuppressLint("NewApi")
	private void checkGps(){
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			try{
				// Location is requested at runtime only on Marshmallow and up, and only when the
				// branch sets catalogGps.
				boolean	needGPS=jsonBranch.has("catalogGps")&&jsonBranch.getBoolean("catalogGps");

				if (needGPS&&!Constants.isUITestForScreenshots){
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_GPS);
					}
				}
			}
			catch(Exception e){
				L.e("checkBeacons error", e, "Beacon");
			}
		}
	}

	private void updateGeofencing(){
		try{
			// This method is also reached from onConnected, so a null branch is tested here and
			// leads to nothing.
			boolean	needBeacon=jsonBranch!=null&&jsonBranch.has("beaconModule")&&jsonBranch.getBoolean("beaconModule");

			if (needBeacon&&!Constants.isUITestForScreenshots){
				if (jsonBranch.has("beacons")){
					// The geofence receiver looks the beacons up in the cache, also without Bluetooth
					BeaconManager.getInstance(this).setBeaconsCache(jsonBranch.getJSONArray("beacons"));
					GeofenceManager.monitorBeacons(jsonBranch.getJSONArray("beacons").toString(), this);
				}
			}
		}
		catch(Exception e){
			L.e("checkBeacons error", e, "Beacon");
		}
	}

	@SuppressLint("NewApi")
	private void initBluetooth(){
		try{
			// Without the Bluetooth LE feature, or with the adapter missing or switched off, no
			// service starts and the user sees nothing.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				BluetoothManager	bluetoothManager	=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter	bluetoothAdapter	=bluetoothManager.getAdapter();
				// Checks if Bluetooth is available and enabled on the device.
				if (bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()){
					Intent	beaconServiceIntent=new Intent(this, BeaconService.class);
					// The branch's beacons go to the service as a JSON string extra; a branch
					// without a beacons key starts the service without it.
					if (jsonBranch.has("beacons")){
						beaconServiceIntent.putExtra("beacons", jsonBranch.getJSONArray("beacons").toString());
					}

					startService(beaconServiceIntent);
				}
			}
		}
		catch(Exception e){
			L.e("checkBluetooth error", e, "Beacon");
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode==REQUEST_CODE_BLUETOOTH){
			// All three results must be granted. A cancelled request gives an empty array, which
			// the length check turns into no action.
			if (grantResults.length>=3&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED&&grantResults[2]==PackageManager.PERMISSION_GRANTED){
				initBluetooth();
			}
		}
		else if (requestCode==REQUEST_CODE_GPS){
			if (grantResults.length>=1){
				if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.menu=menu;

		SharedPreferences	prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int					companyId=prefs.getInt("companyId", 0);
		// No settings item when publish info hides the branch button, when the stored company id
		// is one of the four listed, or when oneBranchOnly is true or unset. companyId defaults to
		// 0, which is not in the list.
		if (PublishInfoManager.getInstance(this).getHideBranchButton()||companyId==3881||companyId==6147||companyId==7154||companyId==3891||prefs.getBoolean("oneBranchOnly", true)){
			//Nothing
		}
		else{
			// The icon is tinted with the header text color so it matches the toolbar text.
			Drawable		icon	=getResources().getDrawable(R.drawable.action_settings);
			((BitmapDrawable) icon).setColorFilter(Color.parseColor(prefs.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);

			// Group 0, item id 1, order 1; onOptionsItemSelected and onCompanySelected both rely
			// on id 1.
			MenuItem settingsItem = menu.add(0, 1, 1, "Instellingen");
			settingsItem.setIcon(icon);
			settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// A stream in the publish info's extra JSON wins over the RadioStream preference; the play
		// item exists only when one of them is set.
		String	radioStream=PublishInfoManager.getInstance(this).getExtraRadioStream();
		if (radioStream==null){
			radioStream=PreferenceManager.getDefaultSharedPreferences(this).getString("RadioStream", null);
		}

		if (radioStream!=null){
			// onOptionsItemSelected matches id 2; the new item goes to RadioStreamManager, as it
			// does in streamStateChanged on each state change.
			playMenuItem = menu.add(0, 2, 1, "Play");
			playMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}

		// Returning true lets the menu be shown.
		return true;
	}

	private	MenuItem	playMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Returns true for the settings and play items and false for any other id, leaving those
		// to other handlers.
		switch (item.getItemId()){
			//{{{  Instellingen
			case 1:
				BranchManager.getInstance().showBranchSelectDialog();
				break;
			//}}}  
			case 2:
				//{{{  Play
				String	stream	=PublishInfoManager.getInstance(this).getExtraRadioStream();
				if (stream==null){
					stream	=PreferenceManager.getDefaultSharedPreferences(this).getString("RadioStream", null);
				}
				RadioStreamManager.getInstance().playPause(stream, stream);
				break;
			//}}}
			default:
				return false;
		}

		return true;
	}

	@Override
	public void streamStateChanged(){
		if (playMenuItem!=null){
			RadioStreamManager.getInstance().updateMenuItem(playMenuItem);
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle){
		updateGeofencing();
	}

	@Override
	public void onConnectionSuspended(int i){
	}

}
