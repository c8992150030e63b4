package nl.jalsatia.social.custom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Test helpers: start the app as the launcher does, open screens by action, read what they show. */
public final class Screens {
	/** Starts the app at a branch as the launcher does, for a returning user. */
	public static MainActivity start(int branchId) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", branchId).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> !BranchManager.getInstance().getBranchName().isEmpty());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return main;
	}

	/** Stores the login of a user as the app does with the server's login answer. */
	public static void login(StubServer server, String user, String password) throws Exception {
		JSONObject profile = server.state().getJSONObject("users").getJSONObject(user).put("status", "ok");
		profile.remove("password");
		AccountHelper.handleLogin(RuntimeEnvironment.getApplication(), profile, user, password);
	}

	public static Activity open(String action, String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasePortraitActivity.class).putExtra("activity", action);
		return Robolectric.buildActivity(BasePortraitActivity.class, id == null ? intent : intent.putExtra("id", id)).setup().get();
	}

	/** Starts the screen that the last click asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	public static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether the latest dialog shows the text. */
	public static boolean shown(String text) {
		return ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
	}

	public static ListView list(View view) {
		for (int i = 0; !(view instanceof ListView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return view instanceof ListView ? (ListView) view : null;
	}

	/** The texts of each row of the screen's list. */
	public static List<String> rows(Activity activity) {
		ListView list = list(activity.getWindow().getDecorView());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
		}
		return rows;
	}

	public static String texts(View view) {
		String s = view instanceof TextView ? " " + ((TextView) view).getText() : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			s += texts(((ViewGroup) view).getChildAt(i));
		}
		return s;
	}
}
