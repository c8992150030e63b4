package nl.cyralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.jalsatia.social.R;
import nl.jalsatia.social.fragments.login.AccountHelper;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentHelper;
import stubserver.StubServer;

/**
 * Test helper: a fresh server and a returning user of branch 101 whose branch info the app has
 * loaded, screens started as the app starts them, and what screens and dialogs show.
 */
public final class Screens {
	public static StubServer server;
	/** This test's application (Robolectric makes a new one for each test). */
	public static Context app;
	/** The controller of the screen started last, to pause and resume it. */
	public static ActivityController<? extends Activity> controller;

	/** A fresh server and branch 101 loaded as the main screen loads it; logs in as the login screen stores it when user is not null. */
	public static SharedPreferences start(String user, String password) throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putInt("companyId", 3906).putInt("branchId", 101).putString("mainclass", MainActivity.class.getName())
				.putString("username", user).putString("password", password).putBoolean("loginRegistered", user != null).commit();
		BranchManager.getInstance().setContext(app);
		BranchManager.getInstance().refresh();
		TestServer.waitFor(() -> BranchManager.getInstance().getBranchInfoString("name", null) != null);
		return prefs;
	}

	/** A fresh server, and the app started at a branch as the launcher does, for a returning user. */
	public static MainActivity launch(int branchId) throws Exception {
		server = TestServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", branchId).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestServer.waitFor(() -> !BranchManager.getInstance().getBranchName().isEmpty());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return main;
	}

	/** Stores the login of a user as the app does with the server's login answer. */
	public static void login(String user, String password) throws Exception {
		JSONObject profile = server.state().getJSONObject("users").getJSONObject(user).put("status", "ok");
		profile.remove("password");
		AccountHelper.handleLogin(RuntimeEnvironment.getApplication(), profile, user, password);
	}

	/** Opens the screen of an action as the app does, through FragmentHelper. */
	public static BasePortraitActivity open(String action, Object id) {
		Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
		FragmentHelper.startActivity(action, launcher, id);
		return start(shadowOf(launcher).getNextStartedActivity());
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			return (T) controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the screen that the last click asked for, as Android would. */
	public static <T extends Activity> T next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** The screen the activity started for the action, passing over others such as permission requests. */
	public static Intent started(Activity from, String action) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !action.equals(intent.getStringExtra("activity")));
		return intent;
	}

	/** Waits until the requests started so far have answered (AsyncTask runs them one by one). */
	public static void settle() {
		AtomicBoolean ran = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
		TestServer.waitFor(ran::get);
	}

	/** The message of the newest dialog once it differs from the one shown before. */
	public static String dialog(AlertDialog before) {
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = d.findViewById(R.id.textViewMessage);
		return message != null ? message.getText().toString() : String.valueOf(shadowOf(d).getMessage());
	}

	/** Whether the latest dialog shows the text. */
	public static boolean shown(String text) {
		return ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
	}

	public static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The visible texts of the view and its children, each followed by '|'. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The texts of each row of the list, a line each. */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return sb.toString();
	}

	/** The list of the screen's content. */
	public static ListView list(Activity activity) {
		return find(activity.findViewById(R.id.mainContent), ListView.class);
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view that shows the text. */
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

	public static JSONObject state() {
		return server.state();
	}
}
