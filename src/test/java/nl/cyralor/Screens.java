package nl.cyralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import stubserver.StubServer;

/**
 * Test helper: a fresh server and a returning user of branch 101 whose branch info the app has
 * loaded, screens started as the app starts them, and what dialogs show.
 */
public final class Screens {
	public static StubServer server;

	/** Logs in as the login screen stores it when user is not null. */
	public static SharedPreferences start(String user, String password) throws Exception {
		server = TestServer.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("companyId", 3906).putInt("branchId", 101).putString("mainclass", MainActivity.class.getName())
				.putString("username", user).putString("password", password).putBoolean("loginRegistered", user != null).commit();
		BranchManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		BranchManager.getInstance().refresh();
		TestServer.waitFor(() -> BranchManager.getInstance().getBranchInfoString("name", null) != null);
		return prefs;
	}

	public static BasePortraitActivity open(String action) {
		return start(new Intent(RuntimeEnvironment.getApplication(), BasePortraitActivity.class).putExtra("activity", action));
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the activity started for the action, passing over others such as permission requests. */
	public static Intent started(Activity from, String action) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !action.equals(intent.getStringExtra("activity")));
		return intent;
	}

	/** The message of the newest dialog once it differs from the one shown before. */
	public static String dialog(AlertDialog before) {
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = d.findViewById(R.id.textViewMessage);
		return message != null ? message.getText().toString() : String.valueOf(shadowOf(d).getMessage());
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

	public static JSONObject state() {
		return server.state();
	}
}
