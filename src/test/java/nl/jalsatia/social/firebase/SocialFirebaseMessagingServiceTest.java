/*
 * Delivers FCM messages straight to the service and checks the outcome of each message type. setUp
 * starts the test server and stores branch 101 and a device id in preferences. The service is then
 * built through Robolectric and the notification manager is fetched. Tests look at posted
 * notifications, tap them by building MainActivity from the saved intent, and check the dialogs or
 * screens that result. They also cover the cart reload push and push token registration.
 */
package nl.jalsatia.social.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.cyralor.MainActivity;
import nl.cyralor.TestServer;
import nl.jalsatia.social.GCMHelper;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.network.DataRequest;
import stubserver.StubServer;

/** Push messages as FCM would deliver them, and the registration of the push token. */
@RunWith(RobolectricTestRunner.class)
public class SocialFirebaseMessagingServiceTest {
	private StubServer server;
	private Application app;
	private SharedPreferences prefs;
	private SocialFirebaseMessagingService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The registration sent with a new token carries this device id, checked in the last test.
		prefs.edit().putInt("branchId", 101).putString("deviceId", "toestel-1").commit();
		service = Robolectric.buildService(SocialFirebaseMessagingService.class).create().get();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Takes alternating key and value strings; an odd count would index past the end of the array.
	 */
	private void receive(String... pairs) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("3906@fcm.googleapis.com");
		for (int i = 0; i < pairs.length; i += 2) {
			message.addData(pairs[i], pairs[i + 1]);
		}
		service.onMessageReceived(message.build());
	}

	/**
	 * Compares images by their centre pixel alone, which holds even when two decodes differ at the
	 * edges.
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Taps the notification: its intent starts the main screen. */
	private MainActivity tap(Notification notification) {
		// Replays the notification's saved intent as a real launch of the main screen.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}

	@Test
	public void informationWithImageOpensTheInformationScreen() {
		receive("action", "new_information_available", "id", "24", "type", "information", "description", "Over Cyralor", "imageId", "35");
		// The notification id is the information id from the message, so it can be looked up as
		// 24.
		TestServer.waitFor(() -> shadowOf(notifications).getNotification(24) != null);
		Notification notification = shadowOf(notifications).getNotification(24);
		assertEquals("Nieuwe informatie", notification.extras.getString(Notification.EXTRA_TITLE));
		// The large icon should be the cached image 35 at 70 dp, matched by centre pixel.
		Bitmap image = new DataRequest(app).getBitmapFromCache(35, ViewHelper.scaleDPtoPixel(app, 70));
		assertEquals(centre(image), centre(((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap()));

		ShadowActivity main = shadowOf(tap(notification));
		Intent opened = main.getNextStartedActivity();
		// Other intents can be started first, so intents without an "activity" extra are skipped.
		while (opened.getStringExtra("activity") == null) {
			opened = main.getNextStartedActivity(); // past the beacon module's permission request
		}
		assertEquals("information", opened.getStringExtra("activity"));
		assertEquals(24, opened.getIntExtra("id", 0));
	}

	@Test
	public void messageShowsItsDialogWhenTapped() {
		receive("action", "message", "title", "Uw afspraak", "message", "Uw auto staat klaar.");
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Uw auto staat klaar.", notification.extras.getString(Notification.EXTRA_TEXT));
		tap(notification);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Uw afspraak", dialog.getTitle().toString());
		assertEquals("Uw auto staat klaar.", dialog.getMessage().toString());
	}

	@Test
	public void eachMessageTypeGetsItsOwnHandling() {
		receive("action", "onbekend");
		receive("action", "registered");
		assertTrue(prefs.getBoolean("gcmRegisteredAtSocialServer", false));
		// Neither an unknown action nor "registered" posts a notification.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		receive("action", "new_information_available", "id", "21", "type", "news", "description", "Nieuwe openingstijden");
		Notification news = shadowOf(notifications).getNotification(21);
		assertEquals("Nieuws", news.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Nieuwe openingstijden", news.extras.getString(Notification.EXTRA_TEXT));

		receive("action", "voucher", "title", "Voucher", "message", "Er staat een voucher voor u klaar.");
		// News and voucher each add one notification, giving two.
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			String action = shadowOf(n.contentIntent).getSavedIntent().getAction();
			// The intent action is what tells the two notifications apart: "ShowInformation" plus
			// the id for news, a "Showvoucher" prefix for the voucher.
			assertTrue(action, action.equals("ShowInformation21") || action.startsWith("Showvoucher"));
		}
	}

	@Test
	public void updateCartReloadsTheCartFromTheServer() throws Exception {
		prefs.edit().putInt("companyId", 3906).putString("username", "jan").putString("password", "geheim").commit();
		// Stores a cart on the server first, so the update-cart push has something to load.
		new DataRequest(app).putWithResponse("api/shop/cart", "{\"shippingId\":2,\"items\":[{\"itemId\":301,\"amount\":2}]}", "client-3906-jan", "geheim");
		CartManager cart = CartManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
		receive("action", "update-cart");
		// The reload is asynchronous, so the test waits for both the item and the shipping choice.
		TestServer.waitFor(() -> cart.getItems().length == 1 && cart.getSelectedShipping() != null);
		// 182.95 is the server's total for two of item 301 plus shipping 2.
		assertEquals(182.95, cart.getTotal(), 0.001);
	}

	@Test
	public void newTokenIsRegisteredWithTheDevice() throws Exception {
		// onNewToken registers the token itself, giving the first of two stored registrations.
		service.onNewToken("token-1");
		GCMHelper.sendSocialRegistration(app, "token-2");
		TestServer.waitFor(() -> server.stored("registration").length() == 2);
		assertEquals("token-1", server.stored("registration").getJSONObject(0).getString("id"));
		assertEquals("toestel-1", server.stored("registration").getJSONObject(1).getString("deviceId"));
		// The last token sent is the one kept in preferences.
		assertEquals("token-2", prefs.getString("gcmRegistrationId", null));
	}
}
