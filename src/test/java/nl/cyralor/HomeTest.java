/*
 * Drives the home screen, MainActivity, under Robolectric. A stub server starts before each test
 * and stops after it, and branch 101 is stored in the default preferences. Most tests start the
 * activity through start, which waits until the shared BranchManager has a branch name. They then
 * click buttons and menu items or deliver intents, and check preferences, dialog fragments found
 * by tag, and the screen intents that next and started read off the activity's shadow. The
 * controller field holds the last activity started, and tearDown shuts it down before the server
 * stops.
 */
package nl.cyralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

import nl.jalsatia.social.R;
import nl.jalsatia.social.fragments.login.ProfileItemListFragment;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.FragmentFactory;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.main.MainActivityButtonBase;
import nl.jalsatia.social.main.PublishInfoManager;
import nl.jalsatia.social.radio.RadioStreamManager;

/** The button home screen: nl.cyralor.MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The Robolectric application; its default preferences hold the branch and login state that
	 * the activity reads.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;
	/**
	 * Set by start, and by tests that build the activity themselves, so that tearDown can shut it
	 * down; it stays null when a test starts no activity.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the branch id is stored before the activity is built.
		prefs.edit().putInt("branchId", 101).commit();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the rest of the last started activity's lifecycle before the server is stopped.
			controller.pause().stop().destroy();
		}
		TestServer.stop();
	}

	private MainActivity start(Intent intent) {
		// setup takes the activity through create, start, resume and visible; a null intent is a
		// plain launcher start.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The branch config arrives from a request, and an empty name means it has not loaded yet;
		// callers therefore see a themed, filled screen.
		TestServer.waitFor(() -> BranchManager.getInstance().getBranchName().length() > 0);
		return controller.get();
	}

	private static int toolbarColor(Activity a) {
		// Reads the toolbar background as a ColorDrawable so tests can compare it with a branch's
		// header colour.
		return ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor();
	}

	private static DialogFragment dialog(Activity a, String tag) {
		// A dialog shown just before may still sit in a pending transaction; executing those first
		// makes it findable by tag.
		a.getFragmentManager().executePendingTransactions();
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	/** The next screen started, past the permission requests of the branch's beacons and GPS. */
	static Intent next(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Permission requests are started as activities with this action and are skipped here. The
		// result is the first real screen, or null when no screen followed.
		while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			intent = shadowOf(a).getNextStartedActivity();
		}
		return intent;
	}

	private static String started(Activity a) {
		Intent intent = next(a);
		// Each screen of an action goes through BasePortraitActivity, and its extras say which
		// screen it is.
		assertEquals(BasePortraitActivity.class.getName(), intent.getComponent().getClassName());
		// Builds a short key from the extras: activity "informationlist" with type "news" gives
		// "informationlist/news", and activity "information" with id 21 gives "information#21".
		return intent.getStringExtra("activity") + (intent.hasExtra("type") ? "/" + intent.getStringExtra("type") : "")
				+ (intent.hasExtra("id") ? "#" + intent.getIntExtra("id", 0) : "");
	}

	@Test
	public void loadsTheBranchConfigWithItsThemeSlideshowAndBackground() throws Exception {
		MainActivity a = start(null);
		// The branch config is copied into preferences. oneBranchOnly is read with a default of
		// true, so passing the check proves that a false was stored.
		assertEquals("Assortiment", prefs.getString("catalogTitle", null));
		assertFalse(prefs.getBoolean("oneBranchOnly", true));
		assertEquals(Color.parseColor("#1E5AA8"), toolbarColor(a));
		float[] hsv = new float[3];
		Color.colorToHSV(a.getWindow().getStatusBarColor(), hsv);
		// The status bar is the header colour darkened. Its HSV value is the header's largest
		// channel, 0xA8/255 ≈ 0.659, times 0.85, which gives about 0.56.
		assertEquals(0xA8 / 255f * 0.85f, hsv[2], 0.01);
		ImageView slide = a.findViewById(R.id.imageView);
		// Once a slide has loaded, the slideshow image holds a TransitionDrawable and the button
		// layout has a bitmap background.
		TestServer.waitFor(() -> slide.getDrawable() instanceof TransitionDrawable
				&& a.findViewById(R.id.buttonHomeLayout).getBackground() instanceof BitmapDrawable);
		// Item 2 is the play item, and it is absent when no radio stream is stored.
		assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(2));
		// timerTask is private in MainActivityButtonBase, so reflection is used to see whether the
		// slideshow timer is set.
		Field task = MainActivityButtonBase.class.getDeclaredField("timerTask");
		task.setAccessible(true);
		controller.pause();
		// An update delivered while the activity is paused leaves no timer task, and resuming
		// creates one.
		a.update(new JSONObject("{\"items\": [{\"mediaId\": 121}]}"));
		assertNull(task.get(a));
		controller.resume();
		assertNotNull(task.get(a));
	}

	@Test
	public void eachButtonOpensTheScreenOfItsActionAndOneWithoutActionIsHidden() {
		// Removing the action of button 5 from the publish info before the start leaves that
		// button hidden.
		PublishInfoManager.getInstance(ctx).getJson().remove("btn5Action");
		MainActivity a = start(null);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.textViewMiddleRow2).getVisibility());
		assertEquals("Assortiment", ((TextView) a.findViewById(R.id.textViewMiddleRow1)).getText().toString());
		int[] ids = {R.id.textViewLeftRow1, R.id.textViewMiddleRow1, R.id.textViewRightRow1, R.id.textViewRightRow2,
				R.id.textViewLeftRow3, R.id.textViewMiddleRow3};
		// screens[i] is the key that started builds for a click on ids[i].
		String[] screens = {"informationlist/news", "catalog", "loyalty", "contact", "timer", "account"};
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i], started(a));
		}
		// This button shows the login dialog instead of starting a screen.
		a.findViewById(R.id.textViewLeftRow2).performClick();
		assertNotNull(dialog(a, "NOT_REGISTERED_SHOW_LOGIN"));
		assertNull(next(a));
	}

	@Test
	public void actionsGatedOnALoginShowTheirDialogUntilLoggedIn() {
		MainActivity a = start(null);
		// Each of these three gated actions shows a dialog of its own, and none starts a screen.
		ActionHelper.performAction(a, "voucheradd");
		ActionHelper.performAction(a, "washcard");
		ActionHelper.performAction(a, "nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment");
		assertNotNull(dialog(a, "NOT_REGISTERED_SHOW_LOGIN"));
		assertNotNull(dialog(a, "REQUEST_TOTALWASH_LOGIN"));
		assertNotNull(dialog(a, "NOT_REGISTERED"));
		assertNull(next(a));
		// Logged in with this username, washcard asks for a conversion instead of opening.
		prefs.edit().putBoolean("loginRegistered", true).putString("username", "jan").commit();
		ActionHelper.performAction(a, "washcard");
		assertNotNull(dialog(a, "REQUEST_TOTALWASH_CONVERT"));
		// With this username, both actions start their screens.
		prefs.edit().putString("username", "40001234").commit();
		ActionHelper.performAction(a, "washcard");
		ActionHelper.performAction(a, "voucherlist");
		// getNextStartedActivity returns the latest started intent first, so voucherlist,
		// performed last, is read first.
		assertEquals("voucherlist", started(a));
		assertEquals("washcard", started(a));
	}

	@Test
	public void anUnknownActionOpensAnEmptyScreen() {
		MainActivity a = start(null);
		// An unknown action still starts BasePortraitActivity, but with no fragment in its
		// content.
		ActionHelper.performAction(a, "onbekend");
		Intent intent = next(a);
		Activity screen = Robolectric.buildActivity(BasePortraitActivity.class, intent).setup().get();
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.mainContent)).getChildCount());
		// a list type whose class this app lacks
		ActionHelper.performAction(a, "infofreshfm_contest");
		screen = Robolectric.buildActivity(BasePortraitActivity.class, next(a)).setup().get();
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.mainContent)).getChildCount());
		// FragmentFactory returns null for a list type that has no class, which is why that screen
		// stays empty.
		assertNull(FragmentFactory.createFragmentForAction("informationlist", "freshfm_contest"));
	}

	@Test
	public void aRecreatedScreenKeepsItsFragmentForBackAndItsMessageDialog() {
		// The same fragment screen is started two ways: directly by class name, and through
		// BasePortraitActivity by its activity key.
		Intent[] screens = {new Intent(ctx, GenericFragmentActivity.class).putExtra("class", ProfileItemListFragment.class.getName()),
				new Intent(ctx, BasePortraitActivity.class).putExtra("activity", "profileItemList")};
		for (Intent intent : screens) {
			Screens.start(intent);
			// recreate destroys and rebuilds the activity. Back must still reach the restored
			// fragment and finish the screen with RESULT_OK.
			Activity screen = Screens.controller.recreate().get();
			screen.onBackPressed();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		}
		// This start replaces controller, so the recreate below acts on the home screen and
		// tearDown shuts it down.
		ActionHelper.performAction(start(null), "nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment");
		// After recreation the dialog is found again by its tag, and its message view still holds
		// the text.
		DialogFragment message = dialog(controller.recreate().get(), "NOT_REGISTERED");
		assertEquals("Graag eerst registreren onder de knop sparen en dan account.",
				((TextView) message.getDialog().findViewById(R.id.textViewMessage)).getText().toString());
	}

	@Test
	public void theSettingsItemChoosesAnotherBranchAndLoadsItsConfig() {
		MainActivity a = start(null);
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		assertEquals("Instellingen", toolbar.getMenu().findItem(1).getTitle().toString());
		// Menu item 1 is the settings item; clicking it opens the branch dialog tagged
		// "Vestiging".
		shadowOf(a).clickMenuItem(1);
		AlertDialog d = (AlertDialog) dialog(a, "Vestiging").getDialog();
		assertEquals("Kies uw vestiging", shadowOf(d).getTitle().toString());
		ListView list = branches(a);
		// Of the two listed branches, the row at position 0 is the stored branch 101 and is
		// checked.
		assertTrue(radio(list, 0).isChecked());
		assertFalse(radio(list, 1).isChecked());
		radio(list, 1).performClick();
		// OK stores the chosen branch and loads its config, so the wait checks the new branch name
		// and the toolbar takes that branch's header colour.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> "Cyralor Amersfoort".equals(BranchManager.getInstance().getBranchName()));
		assertEquals(102, prefs.getInt("branchId", 0));
		assertEquals(Color.parseColor("#2E7D32"), toolbarColor(a));
	}

	@Test
	public void aCompanyWithoutBranchesOrAHeaderColourThatDoesNotParseStillLoadsTheStoredBranch() throws Exception {
		// The shared server is stopped so that a stub server on the same port can serve an edited
		// copy of the data.
		TestServer.stop();
		File data = File.createTempFile("data", ".json");
		// Sets companyId to 0 and makes the header colour text unparseable; the stored branch must
		// still load.
		Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
				.replace("\"companyId\": 3906", "\"companyId\": 0").replace("\"headerColor\": \"#1E5AA8\"", "\"headerColor\": \"blauw\"")
				.getBytes(StandardCharsets.UTF_8));
		StubServer server = StubServer.start(TestServer.PORT, data);
		try {
			MainActivity a = start(null);
			// The unparseable header colour is not stored, and the toolbar stays white.
			assertNull(prefs.getString("headerColor", null));
			assertEquals(Color.WHITE, toolbarColor(a));
		} finally {
			// Stops this server even when an assertion fails.
			server.stop();
		}
	}

	private static RadioButton radio(ListView list, int position) {
		// getView builds each row anew from the adapter, so its radio button shows the adapter's
		// current choice.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.branchRadioButton);
	}

	@Test
	public void withoutAStoredBranchTheDialogOpensAndOkNeedsAChoice() {
		prefs.edit().remove("branchId").commit();
		// Built without start because start waits for a branch name; this test waits for the
		// branch dialog instead.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		TestServer.waitFor(() -> dialog(a, "Vestiging") != null);
		ListView list = branches(a);
		// With no stored branch, no row is checked.
		assertFalse(radio(list, 0).isChecked() || radio(list, 1).isChecked());
		((AlertDialog) dialog(a, "Vestiging").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK without a choice stores no branch; idling the main looper lets any posted
		// work run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getInt("branchId", 0));
		// The branch action opens the dialog again, so the list is looked up anew.
		ActionHelper.performAction(a, "branch");
		radio(list = branches(a), 0).performClick();
		((AlertDialog) dialog(a, "Vestiging").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> "Cyralor Utrecht".equals(BranchManager.getInstance().getBranchName()));
		assertEquals(101, prefs.getInt("branchId", 0));
	}

	private static ListView branches(Activity a) {
		ListView list = dialog(a, "Vestiging").getDialog().findViewById(R.id.listViewBranches);
		// The adapter is filled from a request, so callers wait until both branches are listed.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
		return list;
	}

	@Test
	public void notificationIntentsShowTheMessageOnceTheInformationAndTheVouchersButNothingWithoutId() {
		// The intent's title and message extras become the alert's title and message.
		Intent message = new Intent(ctx, MainActivity.class).setAction("showmessage12").putExtra("id", 12)
				.putExtra("title", "Actie").putExtra("message", "Vandaag 10% korting");
		MainActivity a = start(message);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Actie", shadowOf(shown).getTitle().toString());
		assertEquals("Vandaag 10% korting", shadowOf(shown).getMessage().toString());
		// The same message delivered again shows no second dialog. An information intent without
		// an id opens neither a dialog nor a screen, so the count of shown dialogs stays at one.
		controller.newIntent(message);
		controller.newIntent(new Intent("ShowInformation21"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(next(a));
		// With id 21, the information screen opens for that id.
		controller.newIntent(new Intent("ShowInformation21").putExtra("id", 21));
		assertEquals("information#21", started(a));
		// Without a login, showvoucher shows the login dialog.
		controller.newIntent(new Intent("showvoucher"));
		assertNotNull(dialog(a, "NOT_REGISTERED_SHOW_LOGIN"));
		controller.newIntent(new Intent().putExtra("lensTimerNotification", true));
		assertEquals("timer", started(a));
		// The lens order notification opens the appointment screen, and with appointmentModule
		// false it opens contact instead.
		controller.newIntent(new Intent().putExtra("lensTimerNotificationOrder", true));
		assertEquals("optifile_appointment", started(a));
		prefs.edit().putBoolean("appointmentModule", false).commit();
		controller.newIntent(new Intent().putExtra("lensTimerNotificationOrder", true));
		assertEquals("contact", started(a));
	}

	@Test
	public void shareSendsTheAppNameAndTheStoreLinkOfTheCompany() {
		MainActivity a = start(null);
		// Right row 3 is the share button; it starts a chooser that wraps an ACTION_SEND intent.
		a.findViewById(R.id.textViewRightRow3).performClick();
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is the app name, and the text carries the store address with the company id
		// 3906.
		assertEquals("Cyralor", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Download de app Cyralor via http://appserver.example/web/gotostore/3906", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void firstRunShowsTheAdNoticeAndTheHelpPageOnce() {
		// This test starts at branch 102 and checks that the first start shows the ad notice.
		prefs.edit().putInt("branchId", 102).commit();
		MainActivity a = start(null);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Advertenties", shadowOf(ad).getTitle().toString());
		// The neutral button closes the notice. isFirstRun becomes false and help page 24 opens,
		// with helpShowed set so it is shown only once.
		ad.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("isFirstRun", true));
		Intent help = next(a);
		assertEquals("information", help.getStringExtra("activity"));
		assertEquals(24, help.getIntExtra("id", 0));
		assertTrue(prefs.getBoolean("helpShowed", false));
		Activity page = Robolectric.buildActivity(BasePortraitActivity.class, help).setup().get();
		ViewGroup fragment = (ViewGroup) page.getFragmentManager().findFragmentById(R.id.mainContent).getView();
		// The close button is the first child of the second child of the fragment's view.
		Button close = (Button) ((ViewGroup) fragment.getChildAt(1)).getChildAt(0);
		assertEquals("Sluiten", close.getText().toString());
		close.performClick();
		// Closing finishes the help screen.
		assertTrue(page.isFinishing());
	}

	@Test
	public void thePlayItemTogglesTheRadioStream() {
		String stream = "http://localhost:8089/radio";
		// ShadowMediaPlayer needs media info registered for this data source, here 60000 ms long
		// with no preparation delay, before the stream can play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(stream)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		prefs.edit().putString("RadioStream", stream).commit();
		MainActivity a = start(null);
		MenuItem play = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(2);
		assertEquals(R.drawable.ic_menu_play, shadowOf(play.getIcon()).getCreatedFromResId());
		// An array so that the lambda can count seek changes.
		int[] seeks = {0};
		RadioStreamManager.getInstance().addSeekChangeListener(() -> seeks[0]++);
		for (int i = 1; i <= 2; i++) {
			shadowOf(a).clickMenuItem(2);
			TestServer.waitFor(() -> RadioStreamManager.getInstance().isPlaying(stream));
			assertEquals(R.drawable.ic_menu_stop, shadowOf(play.getIcon()).getCreatedFromResId());
			// Advancing the main looper by 2 s gives one seek change per play run, so the count
			// equals the loop index.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			assertEquals(i, seeks[0]);
			shadowOf(a).clickMenuItem(2);
			assertFalse(RadioStreamManager.getInstance().isPlaying());
			assertEquals(R.drawable.ic_menu_play, shadowOf(play.getIcon()).getCreatedFromResId());
		}
		// An IOException registered for the source makes the next play fail: a toast shows and the
		// icon stays at play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, Uri.parse(stream)), new IOException());
		shadowOf(a).clickMenuItem(2);
		assertEquals("Stream is op het moment niet beschikbaar", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_menu_play, shadowOf(play.getIcon()).getCreatedFromResId());
	}

	@Test
	public void closingAnEarlierInstanceKeepsTheSharedBranchManager() {
		// A first instance is built and later destroyed; the newer instance must still have the
		// singleton BranchManager its contact button needs.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = start(null);
		first.pause().stop().destroy();
		a.findViewById(R.id.textViewRightRow2).performClick();
		assertEquals("contact", started(a));
	}
}
