/*
 * Keeps the chosen company and branch in step with the server. refresh asks for the company stored
 * under companyId, and update sorts each JSON reply into company or branch info by whether it has
 * a branches key. The handlers copy the reply's settings into the default SharedPreferences and
 * then notify listeners on the main thread. Company info either fixes the single branch, asks the
 * user to pick one in a dialog, or goes on to fetch the stored branch. The singleton needs a
 * context before any preference or request call, and an activity before the dialog can show.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DialogListener;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchManager implements RequestDataHandler {

	/**
	 * Notified with the full company reply, which holds the branches array, either when a reply
	 * arrives or at once on registration if a reply is already cached.
	 */
	public interface CompanyListener {
		public void onCompanySelected(JSONObject json);
	}

	/**
	 * Notified with the raw branch reply only after onBranchInfo has committed every setting, so a
	 * listener reading preferences sees the new values.
	 */
	public interface BranchListener {
		public void onBranchSelected(JSONObject json);
	}

	/**
	 * Both lists are cloned before each notification, so a listener may add or remove itself from
	 * inside its callback without disturbing the loop.
	 */
	private ArrayList<CompanyListener> companyListeners = new ArrayList<BranchManager.CompanyListener>();
	private ArrayList<BranchListener> branchListeners = new ArrayList<BranchManager.BranchListener>();
	/**
	 * Cached replies are replaced on each update and replayed to listeners added later; both stay
	 * null until the first reply of their kind.
	 */
	private JSONObject lastBranchInfo;
	private JSONObject lastCompanyInfo;
	private static BranchManager instance;
	/**
	 * Used for every preferences lookup, for the request tasks and for the main-thread Handler, so
	 * calls made before a context is set cannot work.
	 */
	private Context context;
	/**
	 * Needed only by showBranchSelectDialog, to reach a fragment manager.
	 */
	private Activity activity;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private BranchManager() {
	}

	public synchronized static BranchManager getInstance() {
		if (instance == null) {
			instance = new BranchManager();
		}
		return instance;
	}

	/**
	 * Replaces the stored context on every call, so the most recent caller's context is the one
	 * used for later preferences and requests.
	 */
	public static BranchManager getInstance(Context context) {
		getInstance();
		instance.setContext(context);
		return instance;
	}

	public int getBranchCount() {
		// isNull is true both when the key is missing and when it holds JSON null; optJSONArray
		// then guards against a value that is not an array, so each of these cases counts as 0
		// branches.
		if (lastCompanyInfo != null && !lastCompanyInfo.isNull("branches")) {
			JSONArray json = lastCompanyInfo.optJSONArray("branches");
			if (json != null) {
				return json.length();
			}
		}
		return 0;
	}

	/**
	 * Both ids read 0 when nothing has been stored yet, and fetchBranchInfo treats 0 as "no branch
	 * chosen".
	 */
	public int getCompanyId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("companyId", 0);
	}

	public int getBranchId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("branchId", 0);
	}

	public String getBranchInfoString(String tag, String def) {
		// Falls back to def when no branch reply has arrived yet or the tag is absent.
		return lastBranchInfo != null ? lastBranchInfo.optString(tag, def) : def;
	}

	public String getBranchName() {
		return lastBranchInfo != null ? lastBranchInfo.optString("name", "") : "";
	}

	/**
	 * Clears only the static reference, once no main screen listens any more. The next getInstance
	 * builds an empty manager without context, listeners or cached info.
	 */
	public void destroy() {
		if (companyListeners.isEmpty()) {
			instance = null;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void addCompanyListener(CompanyListener companyListener) {
		// Replays the cached company reply synchronously on the caller's thread, unlike later
		// notifications, which are posted to the main thread.
		this.companyListeners.add(companyListener);
		if (lastCompanyInfo != null) {
			companyListener.onCompanySelected(lastCompanyInfo);
		}
	}

	public void removeCompanyListener(CompanyListener companyListener) {
		this.companyListeners.remove(companyListener);
	}

	public void addBranchListener(BranchListener branchListener) {
		this.branchListeners.add(branchListener);
		if (lastBranchInfo != null) {
			branchListener.onBranchSelected(lastBranchInfo);
		}
	}

	public void removeBranchListener(BranchListener branchListener) {
		this.branchListeners.remove(branchListener);
	}

	public void refresh() { // This when company is chosen
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, context);
		// A missing companyId still sends a request, with id=0.
		task.setRequest("servlet/companyinfo?action=get&id=" + prefs.getInt("companyId", 0));
		task.execute();
	}

	private void fetchBranchInfo() { // This when branch is chosen
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Skips the request when no branch is stored, since 0 is the default and ids are expected
		// to be positive.
		int branchId = prefs.getInt("branchId", 0);
		if (branchId > 0) {
			RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, context);
			task.setRequest("servlet/branchinfo?action=get&id=" + branchId);
			task.execute();
		}
	}

	@Override
	public void update(Object data) {
		// The cast assumes every reply handled here is a JSONObject; a null reply is ignored and
		// changes no cache.
		JSONObject json = (JSONObject) data;
		if (json != null) {
			try {
				// A reply counts as company info just by having a branches key; any other object
				// is treated as branch info.
				if (json.has("branches")) {
					// The cache is updated before parsing, so a reply that later throws still
					// replaces lastCompanyInfo while listeners are not notified.
					lastCompanyInfo = json;
					onCompanyInfo(json);
				} else {
					lastBranchInfo = json;
					onBranchInfo(json);
				}
			} catch (JSONException e) {
				L.e("BranchManager.JSONAdapter.update", e);
			}
		}
	}

	/**
	 * Company info with "branches" arrives here. An empty array changes no setting; the listeners
	 * are called and a stored branch is fetched.
	 */
	private void onCompanyInfo(final JSONObject json) throws JSONException {
		JSONArray branches = json.getJSONArray("branches");
		boolean fetchBranchInfo = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Example: branches [{id:3},{id:7}] with stored branchId 5 finds no match, so the dialog
		// is shown and no branch is fetched; with stored branchId 7 the loop matches and branch 7
		// is fetched below.
		if (branches.length() > 1) { // More than one branch available
			// Set that only one branch is available to false
			Editor editor = prefs.edit();
			editor.putBoolean("oneBranchOnly", false);
			editor.commit();

			// Check if the branch the user has chosen earlier still exists.
			int branchIdSelected = prefs.getInt("branchId", 0);
			boolean found = false;
			for (int i = 0; i < branches.length(); i++) {
				// getJSONObject and getInt throw if an entry has no numeric id, which aborts the
				// whole company update.
				int branchId = branches.getJSONObject(i).getInt("id");
				if (branchIdSelected == branchId) {
					found = true;
					break;
				}
			}

			// A branchId of 0 means nothing was chosen yet, so it also opens the dialog; the
			// dialog's positive callback then starts the branch fetch instead.
			if (branchIdSelected == 0 || !found) { // Ask the user to choose a branch
				showBranchSelectDialog();
				fetchBranchInfo = false;
			}
		} else if (branches.length() == 1) {
			// Set that only one branch is available
			int oneBranchOnlyId = ((JSONObject) branches.get(0)).getInt("id");
			Editor editor = prefs.edit();
			editor.putInt("branchId", oneBranchOnlyId);
			editor.putBoolean("oneBranchOnly", true);
			editor.commit();
		}
		// Posting to the main looper runs the callbacks on the UI thread whatever thread update is
		// called on; they run after this method returns, so fetchBranchInfo below is issued first.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (CompanyListener listener : (ArrayList<CompanyListener>) companyListeners.clone()) {
					listener.onCompanySelected(json);
				}
			}
		});

		if (fetchBranchInfo) {
			fetchBranchInfo();
		}
	}

	private void onBranchInfo(final JSONObject json) throws JSONException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Only a positive imageId is stored; a missing or non-positive one resets
		// backgroundImageId to 0. Example: imageId 12 with 9 stored writes 12.
		if (json.has("imageId") && json.getInt("imageId") > 0) {
			int currentId = prefs.getInt("backgroundImageId", -1);
			if (json.has("imageId") && json.getInt("imageId") != currentId) {
				Editor editor = prefs.edit();
				editor.putInt("backgroundImageId", json.getInt("imageId"));
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putInt("backgroundImageId", 0);
			editor.commit();
		}

		// As with the background image, a missing or non-positive number resets the stored
		// customer number to 0.
		if (json.has("optifileNumber") && json.getInt("optifileNumber") > 0) {
			int current = prefs.getInt("optifileCustomerNumber", 0);
			if (json.getInt("optifileNumber") != current) {
				Editor editor = prefs.edit();
				editor.putInt("optifileCustomerNumber", json.getInt("optifileNumber"));
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putInt("optifileCustomerNumber", 0);
			editor.commit();
		}

		// Only updated when present; a reply without optifileLink keeps the previous referer.
		if (json.has("optifileLink")) {
			String referer = prefs.getString("referer", null);
			if (!json.getString("optifileLink").equals(referer)) {
				Editor editor = prefs.edit();
				editor.putString("referer", json.getString("optifileLink"));
				editor.commit();
			}
		}

		if (json.has("headerColor")) {
			Editor headerEditor = prefs.edit();
			headerEditor.putString("headerColor", json.getString("headerColor"));
			headerEditor.commit();
			// Parsing happens only while actiobarBackgroundResourceId is absent. An
			// IllegalArgumentException is not a JSONException, so it is caught here: a colour that
			// does not parse is not kept, and the screens use their default header colour.
			int currentId = prefs.getInt("actiobarBackgroundResourceId", -1);
			if (currentId == -1) {
				try {
					// Parsing throws an IllegalArgumentException on a malformed colour
					Color.parseColor(json.getString("headerColor").replace("#", "#AA"));
					Color.parseColor(json.getString("headerColor").replace("#", "#FF"));
				} catch (IllegalArgumentException e) {
					L.e("BranchManager.onBranchInfo", e);
					headerEditor.remove("headerColor").commit();
				}
			}
		}

		// companyName is written together with the text colour and becomes an empty string when
		// the reply lacks it; without headerTextColor neither key changes.
		if (json.has("headerTextColor")) {
			String companyName = json.has("companyName") ? json.getString("companyName") : "";
			Editor editor = prefs.edit();
			editor.putString("headerTextColor", json.getString("headerTextColor"));
			editor.putString("companyName", companyName);
			editor.commit();
		}

		// This and most keys below follow one pattern: write only when the reply has the key and
		// its value differs from the stored one, otherwise leave the stored value alone.
		if (json.has("tabbarTintColor")) {
			String current = prefs.getString("tabbarTintColor", "");
			String tabbarTintColor = json.getString("tabbarTintColor");
			if (!current.equals(tabbarTintColor)) {
				Editor editor = prefs.edit();
				editor.putString("tabbarTintColor", tabbarTintColor);
				editor.commit();
			}
		}

		if (json.has("borderStyle")) {
			String current = prefs.getString("borderStyle", "");
			String borderStyle = json.getString("borderStyle");
			if (!current.equals(borderStyle)) {
				Editor editor = prefs.edit();
				editor.putString("borderStyle", borderStyle);
				editor.commit();
			}
		}

		if (json.has("borderColor")) {
			String current = prefs.getString("borderColor", "");
			String borderColor = json.getString("borderColor");
			if (!current.equals(borderColor)) {
				Editor editor = prefs.edit();
				editor.putString("borderColor", borderColor);
				editor.commit();
			}
		}

		// Unlike the banner below, a missing or non-positive logo id keeps the old logoId instead
		// of clearing it.
		if (json.has("logoImageId") && json.getInt("logoImageId") > 0) {
			int current = prefs.getInt("logoId", -1);
			if (json.getInt("logoImageId") != current) {
				Editor editor = prefs.edit();
				editor.putInt("logoId", json.getInt("logoImageId"));
				editor.commit();
			}
		}

		// A missing or non-positive banner id sets bannerId to -1, the same value that reads as
		// "no banner" when the key was never written.
		if (json.has("bannerImageId") && json.getInt("bannerImageId") > 0) {
			int currentId = prefs.getInt("bannerId", -1);
			int bannerImageId = json.getInt("bannerImageId");
			if (bannerImageId != currentId) {
				Editor editor = prefs.edit();
				editor.putInt("bannerId", json.getInt("bannerImageId"));
				editor.commit();
			}
		} else {
			if (prefs.getInt("bannerId", -1) != -1) {
				Editor editor = prefs.edit();
				editor.putInt("bannerId", -1);
				editor.commit();
			}
		}

		if (json.has("appointmentModule")) {
			boolean current = prefs.getBoolean("appointmentModule", false);
			if (json.getBoolean("appointmentModule") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("appointmentModule", json.getBoolean("appointmentModule"));
				editor.commit();
			}
		}

		if (json.has("timerModule")) {
			boolean current = prefs.getBoolean("timerModule", false);
			if (json.getBoolean("timerModule") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("timerModule", json.getBoolean("timerModule"));
				editor.commit();
			}
		}

		if (json.has("catalogModule")) {
			boolean current = prefs.getBoolean("catalogModule", false);
			if (json.getBoolean("catalogModule") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("catalogModule", json.getBoolean("catalogModule"));
				editor.commit();
			}
		}

		if (json.has("catalogFromCompany")) {
			boolean current = prefs.getBoolean("catalogFromCompany", false);
			if (json.getBoolean("catalogFromCompany") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("catalogFromCompany", json.getBoolean("catalogFromCompany"));
				editor.commit();
			}
		}

		if (json.has("catalogTitle")) {
			String current = prefs.getString("catalogTitle", "");
			String catalogTitle = json.getString("catalogTitle");
			if (!current.equals(catalogTitle)) {
				Editor editor = prefs.edit();
				editor.putString("catalogTitle", catalogTitle);
				editor.commit();
			}
		}

		if (json.has("maps")) {
			boolean current = prefs.getBoolean("maps", false);
			if (json.getBoolean("maps") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("maps", json.getBoolean("maps"));
				editor.commit();
			}
		}

		if (json.has("mapsTitle")) {
			String current = prefs.getString("mapsTitle", "");
			String mapsTitle = json.getString("mapsTitle");
			if (!current.equals(mapsTitle)) {
				Editor editor = prefs.edit();
				editor.putString("mapsTitle", mapsTitle);
				editor.commit();
			}
		}

		if (json.has("appshop")) {
			boolean current = prefs.getBoolean("appshop", false);
			if (json.getBoolean("appshop") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("appshop", json.getBoolean("appshop"));
				editor.commit();
			}
		}

		if (json.has("questionModule")) {
			boolean current = prefs.getBoolean("questionModule", false);
			if (json.getBoolean("questionModule") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("questionModule", json.getBoolean("questionModule"));
				editor.commit();
			}
		}

		if (json.has("questionTitle")) {
			String currentTitle = prefs.getString("questionTitle", "");
			String questionTitle = json.getString("questionTitle");
			if (!currentTitle.equals(questionTitle)) {
				Editor editor = prefs.edit();
				editor.putString("questionTitle", questionTitle);
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putString("questionTitle", null);
			editor.commit();
		}

		// Visibility defaults to true here: a reply without openingVisible restores true if it was
		// switched off; contactVisible below works the same way.
		if (json.has("openingVisible")) {
			boolean current = prefs.getBoolean("openingVisible", true);
			if (json.getBoolean("openingVisible") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("openingVisible", json.getBoolean("openingVisible"));
				editor.commit();
			}
		} else if (!prefs.getBoolean("openingVisible", true)) {
			Editor editor = prefs.edit();
			editor.putBoolean("openingVisible", true);
			editor.commit();
		}

		if (json.has("contactVisible")) {
			boolean current = prefs.getBoolean("contactVisible", true);
			if (json.getBoolean("contactVisible") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("contactVisible", json.getBoolean("contactVisible"));
				editor.commit();
			}
		} else if (!prefs.getBoolean("contactVisible", true)) {
			Editor editor = prefs.edit();
			editor.putBoolean("contactVisible", true);
			editor.commit();
		}

		// loginVisible defaults to false and, unlike the two keys above, is left unchanged when
		// the reply lacks it.
		if (json.has("loginVisible")) {
			boolean current = prefs.getBoolean("loginVisible", false);
			if (json.getBoolean("loginVisible") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("loginVisible", json.getBoolean("loginVisible"));
				editor.commit();
			}
		}

		if (json.has("catalogGps")) {
			boolean current = prefs.getBoolean("catalogGps", false);
			if (json.getBoolean("catalogGps") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("catalogGps", json.getBoolean("catalogGps"));
				editor.commit();
			}
		}

		if (json.has("serverNameForSharing")) {
			// The default string is used only for comparison when nothing is stored; it is never
			// written unless the reply carries it.
			String current = prefs.getString("serverNameForSharing", "share-server.example");
			String newName = json.getString("serverNameForSharing");
			if (!current.equals(newName)) {
				Editor editor = prefs.edit();
				editor.putString("serverNameForSharing", newName);
				editor.commit();
			}
		}

		if (json.has("localInfo")) {
			boolean current = prefs.getBoolean("localInfo", false);
			if (json.getBoolean("localInfo") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("localInfo", json.getBoolean("localInfo"));
				editor.commit();
			}
		}

		if (json.has("newsVisible")) {
			boolean current = prefs.getBoolean("newsVisible", true);
			if (json.getBoolean("newsVisible") != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("newsVisible", json.getBoolean("newsVisible"));
				editor.commit();
			}
		}

		if (json.has("loyalty")) {
			boolean loyalty = json.getBoolean("loyalty");
			boolean current = prefs.getBoolean("loyalty", false);
			if (loyalty != current) {
				Editor editor = prefs.edit();
				editor.putBoolean("loyalty", loyalty);
				editor.commit();
			}
		}

		if (json.has("webtabUrl")) {
			String current = prefs.getString("webtabUrl", "");
			String webtabUrl = json.getString("webtabUrl");
			if (!current.equals(webtabUrl)) {
				Editor editor = prefs.edit();
				editor.putString("webtabUrl", webtabUrl);
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putString("webtabUrl", null);
			editor.commit();
		}

		if (json.has("webtabName")) {
			String current = prefs.getString("webtabName", "");
			String webtabName = json.getString("webtabName");
			if (!current.equals(webtabName)) {
				Editor editor = prefs.edit();
				editor.putString("webtabName", webtabName);
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putString("webtabName", null);
			editor.commit();
		}

		if (json.has("webtabCss")) {
			String current = prefs.getString("webtabCss", "");
			String webtabCss = json.getString("webtabCss");
			if (!current.equals(webtabCss)) {
				Editor editor = prefs.edit();
				editor.putString("webtabCss", webtabCss);
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putString("webtabCss", null);
			editor.commit();
		}

		// The external id is kept under the totalwashUrl key, and cleared when the reply lacks it.
		if (json.has("externalId")) {
			String currentId = prefs.getString("totalwashUrl", "");
			String externalId = json.getString("externalId");
			if (!currentId.equals(externalId)) {
				Editor editor = prefs.edit();
				editor.putString("totalwashUrl", externalId);
				editor.commit();
			}
		} else {
			Editor editor = prefs.edit();
			editor.putString("totalwashUrl", null);
			editor.commit();
		}

		// Same scheme as the banner: a positive id is stored, otherwise -1 is written, but only if
		// a different value is stored.
		if (json.has("infoHelpId") && json.getInt("infoHelpId") > 0) {
			int currentId = prefs.getInt("infoHelpId", -1);
			int infoHelpId = json.getInt("infoHelpId");
			if (infoHelpId != currentId) {
				Editor editor = prefs.edit();
				editor.putInt("infoHelpId", json.getInt("infoHelpId"));
				editor.commit();
			}
		} else {
			if (prefs.getInt("infoHelpId", -1) != -1) {
				Editor editor = prefs.edit();
				editor.putInt("infoHelpId", -1);
				editor.commit();
			}
		}

		if (json.has("googleAdIdAndroid")) {
			String current = prefs.getString("googleAdIdAndroid", "");
			String googleAdIdAndroid = json.getString("googleAdIdAndroid");
			if (!current.equals(googleAdIdAndroid)) {
				Editor editor = prefs.edit();
				editor.putString("googleAdIdAndroid", googleAdIdAndroid);
				editor.commit();
			}
		} else if (prefs.getString("googleAdIdAndroid", null) != null) {
			Editor editor = prefs.edit();
			editor.putString("googleAdIdAndroid", null);
			editor.commit();
		}

		if (json.has("googleAdIdAndroidFullscreen")) {
			String current = prefs.getString("googleAdIdAndroidFullscreen", "");
			String googleAdIdAndroidFullscreen = json.getString("googleAdIdAndroidFullscreen");
			if (!current.equals(googleAdIdAndroidFullscreen)) {
				Editor editor = prefs.edit();
				editor.putString("googleAdIdAndroidFullscreen", googleAdIdAndroidFullscreen);
				editor.commit();
			}
		} else if (prefs.getString("googleAdIdAndroidFullscreen", null) != null) {
			Editor editor = prefs.edit();
			editor.putString("googleAdIdAndroidFullscreen", null);
			editor.commit();
		}
		// Posted only after all the writes above, so branch listeners run on the main thread
		// against updated preferences.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BranchListener listener : (ArrayList<BranchListener>) branchListeners.clone()) {
					listener.onBranchSelected(json);
				}
			}
		});
	}

	/**
	 * Reached from onCompanyInfo on the reply's thread as well as directly; it needs both activity
	 * and context to be set.
	 */
	public void showBranchSelectDialog() {
		L.d("BranchManager.showBranchSelectDialog");
		SelectBranchFragmentDialog dialog = new SelectBranchFragmentDialog();
		dialog.setListener(new DialogListener() {
			@Override
			public void onDialogPositive(DialogFragment dialog) {
				L.d("BranchManager.showBranchSelectDialog.onDialogPositive");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The choice is read back from preferences rather than from the dialog, so the
				// branch must already be stored when the positive button fires; if it is not,
				// nothing is fetched.
				int branchId = prefs.getInt("branchId", 0);
				if (branchId > 0) {
					fetchBranchInfo();
				}
			}

			@Override
			public void onDialogNegative(DialogFragment dialog) {
			}
		});
		dialog.show(activity.getFragmentManager(), context.getResources().getString(R.string.branch));
	}
}
