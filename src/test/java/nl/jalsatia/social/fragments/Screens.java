package nl.jalsatia.social.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentHelper;
import stubserver.StubServer;

/** Test helper: the app as the home screen leaves it (branch 101 loaded), screens opened by action, texts read. */
final class Screens {
	/** This test's application (Robolectric makes a new one for each test). */
	static Context app;

	/** A fresh server, and the branch info loaded as the main screen loads it before any action. */
	static StubServer start() throws Exception {
		StubServer server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("companyId", 3906).putInt("branchId", 101).commit();
		AtomicBoolean done = new AtomicBoolean();
		BranchManager.getInstance(app).addBranchListener(b -> done.set(true));
		BranchManager.getInstance().refresh();
		TestServer.waitFor(done::get);
		return server;
	}

	/** Opens the screen of an action as the app does, through FragmentHelper. */
	static Activity open(String action, Object id) {
		Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
		FragmentHelper.startActivity(action, launcher, id);
		return show(shadowOf(launcher).getNextStartedActivity());
	}

	/** The controller of the screen shown last, to pause and resume it. */
	static ActivityController<BasePortraitActivity> shown;

	static Activity show(Intent intent) {
		shown = Robolectric.buildActivity(BasePortraitActivity.class, intent).setup();
		return shown.get();
	}

	/** Waits until the requests started so far have answered (AsyncTask runs them one by one). */
	static void settle() {
		AtomicBoolean ran = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
		TestServer.waitFor(ran::get);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		return sb.toString();
	}

	static ListView list(Activity a) {
		return find(a.findViewById(R.id.mainContent), ListView.class);
	}

	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}
}
