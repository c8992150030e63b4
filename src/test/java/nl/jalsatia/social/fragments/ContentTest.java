/*
 * Drives the content screens against the test server: news and information lists, articles,
 * messages, history, contact, Street View, the web tab and the appointment portal. Each test
 * starts the app with no branch set and stops the server afterwards. Screens are opened by
 * activity name through the shared helpers, and the tests wait for asynchronous loads before
 * checking the texts of their rows. They also check the intents each row or button starts.
 */
package nl.jalsatia.social.fragments;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.Constants;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.main.BaseActivity;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.GenericFragmentActivity;
import nl.jalsatia.social.network.DataRequest;
import nl.jalsatia.social.network.InformationPrefetcher;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
	@Before
	public void setUp() throws Exception {
		start(null, null);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void newsListShowsTheBranchsItemsAndOpensOne() {
		Activity a = open("newslist", null);
		ListView list = list(a);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
		// Rows come back as text fields joined by "|", one line per row.
		assertEquals("Nieuwe openingstijden|\nZomeractie in Utrecht|\n", rows(list));
		// Waits for the image cache so the click below runs on a fully loaded list.
		TestServer.waitFor(() -> ((DataViewAdapter) list.getAdapter()).getImageFromCache(33) != null);
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("information", next.getStringExtra("activity"));
		// The second row opens article 22.
		assertEquals(22, next.getIntExtra("id", 0));
	}

	@Test
	public void listTypeDefaultsToNewsForTheActionAndInformationForTheTab() {
		Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
		launcher.startActivity(new Intent(launcher, BasePortraitActivity.class).putExtra("activity", "informationlist"));
		// Opened as an action with "informationlist", the screen still lists news, two rows.
		ListView news = list(Robolectric.buildActivity(BasePortraitActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get());
		FragmentHelper.startActivity(InformationListFragment.class, launcher);
		// Opened as a tab through FragmentHelper, the same fragment lists information, one row.
		ListView info = list(Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get());
		TestServer.waitFor(() -> news.getAdapter().getCount() == 2 && info.getAdapter().getCount() == 1);
		assertEquals("Over Cyralor|\n", rows(info));
	}

	@Test
	public void articleShowsHeaderAndPartsOpensVideoAndImageAndCloses() {
		Activity a = Robolectric.buildActivity(BasePortraitActivity.class, new Intent(app, BasePortraitActivity.class)
				.putExtra("activity", "information").putExtra("id", 22).putExtra("showCloseButton", true)).setup().get();
		ListView list = list(a);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Zomeractie in Utrecht|Bekijk de actie: |Alleen deze zomer.|\n", rows(list));
		shadowOf(list).performItemClick(0);
		// Clicking the article row opens its YouTube link.
		assertEquals("https://youtu.be/abc123XYZ", shadowOf(a).getNextStartedActivity().getDataString());
		TestServer.waitFor(() -> ((DataViewAdapter) list.getAdapter()).getImageFromCache(33) != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageView).performClick();
		Intent image = shadowOf(a).getNextStartedActivity();
		// The image opens full-screen as activity "image" with id 33 on BaseActivity.
		assertEquals(BaseActivity.class.getName() + " image 33", image.getComponent().getClassName() + " " + image.getStringExtra("activity") + " " + image.getIntExtra("id", 0));
		ImageView full = find(Robolectric.buildActivity(BaseActivity.class, image).setup().get().findViewById(R.id.mainContent), ImageView.class);
		TestServer.waitFor(() -> full.getDrawable() != null);
		// The close button appears because showCloseButton was passed, and it finishes the screen.
		find(a.findViewById(R.id.mainContent), Button.class).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void prefetchedArticleShowsWithoutTheServer() {
		InformationPrefetcher.prefetchInfo(app, 24);
		DataRequest cache = new DataRequest(app);
		// Waits until the part image is cached, so nothing needs the server once it stops.
		TestServer.waitFor(() -> cache.getBitmapFromCache(36, ViewHelper.scaleDPtoPixel(app, Constants.INFO_ARTICLE_PART_IMAGE_SIZE)) != null);
		// Stopping the server proves the article below is served from the prefetch cache.
		TestServer.stop();
		Activity a = Robolectric.buildActivity(BasePortraitActivity.class, new Intent(app, BasePortraitActivity.class)
				.putExtra("activity", "information").putExtra("id", 24)).setup().get();
		ListView list = list(a);
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
		// Header plus two parts, three rows, all read from the cache.
		assertEquals("Over Cyralor|Cyralor is uw specialist in onderhoud en verzorging.||\nOnze service|Onderhoud, wassen en advies.|\nGarantie|Op al onze werkzaamheden geven wij garantie.|\n", rows(list));
		TestServer.waitFor(() -> ((DataViewAdapter) list.getAdapter()).getImageFromCache(36) != null);
	}

	@Test
	public void messagesOfTheLoggedInUserOnly() {
		// Opened before any login, this list must stay empty.
		ListView refused = list(open("messages", null));
		settle();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "jan").putString("password", "geheim").commit();
		ListView list = list(open("messages", null));
		TestServer.waitFor(() -> list.getAdapter().getCount() == 3);
		// Only rows from the logged-in user's messages appear, the first being the appointment
		// message.
		assertTrue(rows(list).split("\n")[0].endsWith("|Uw afspraak|Uw auto staat klaar, u kunt hem ophalen.|"));
		assertEquals(0, refused.getAdapter().getCount());
	}

	@Test
	public void historyStepsDaysBelowItsHeader() {
		Activity a = open("historylist", null);
		ListView list = list(a);
		Button previous = find(a.findViewById(R.id.mainContent), Button.class);
		assertEquals("Vorige", previous.getText().toString());
		previous.performClick();
		// Stepping back one day loads 40 entries for yesterday.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 40);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// The header shows the day as "d MMMM", e.g. 14 March, between other texts.
		assertTrue(texts((View) previous.getParent()).contains("|" + new SimpleDateFormat("d MMMM").format(day.getTime()) + "|"));
		assertTrue(rows(list).startsWith("23:15|"));
		assertTrue(list.getHeight() > 0);
		// a device with other digits asks for the day before in digits the server reads
		day.add(Calendar.DAY_OF_MONTH, -1);
		Locale locale = Locale.getDefault();
		// Arabic-Egypt uses other digits, so this checks the request date is still in digits the
		// server reads.
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			previous.performClick();
		} finally {
			// The default locale is restored in finally so it can't leak into later tests.
			Locale.setDefault(locale);
		}
		settle();
		shadowOf(Looper.getMainLooper()).idle();
		// Two steps back, the header must show the day before yesterday.
		assertTrue(texts((View) previous.getParent()).contains("|" + new SimpleDateFormat("d MMMM").format(day.getTime()) + "|"));
	}

	@Test
	public void contactShowsTheBranchAndStartsItsIntents() {
		Activity a = open("contact", null);
		TextView phone = a.findViewById(R.id.textViewBranchTelephone);
		TestServer.waitFor(() -> phone.getText().length() > 0);
		// Both phone numbers appear, one per line, and the first is used for dialling.
		assertEquals("030 123 45 67\n06 12 34 56 78", phone.getText().toString());
		assertEquals("Oudegracht 12\n3511 AB Utrecht", ((TextView) a.findViewById(R.id.textViewBranchAddress)).getText().toString());
		assertEquals("9:00 - 21:00", ((TextView) a.findViewById(R.id.textViewThursday)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageFacebook).getVisibility());
		// Facebook shows and Twitter is hidden, following the branch data.
		assertEquals(View.GONE, a.findViewById(R.id.imageTwitter).getVisibility());
		a.findViewById(R.id.telephone).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:030 123 45 67", dial.getData().toString());
		a.findViewById(R.id.shareLink).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		a.findViewById(R.id.virtualTourLayout).performClick();
		Intent tour = shadowOf(a).getNextStartedActivity();
		assertEquals("streetView", tour.getStringExtra("activity"));
		// The virtual tour opens Street View with the branch coordinates as its id.
		assertEquals("52.0907,5.1214", tour.getStringExtra("id"));
	}

	/** Play services is not here: the test hands the panorama to the screen as it would. */
	@Test
	public void streetViewPositionsThePanoramaByCoordinatesOrPanoramaId() {
		List<String> calls = new ArrayList<>();
		// The proxy records each delegate call as its name plus arguments.
		IStreetViewPanoramaDelegate delegate = (IStreetViewPanoramaDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IStreetViewPanoramaDelegate.class}, (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args)) ? null : null);
		// One id is "lat,lng"; the other is "panoId,bearing,tilt".
		for (String id : new String[] {"52.0907,5.1214", "pano1,180,10"}) {
			Activity a = open("streetView", id);
			assertNotNull(a.findViewById(R.id.streetviewpanorama));
			((StreetViewFragment) a.getFragmentManager().findFragmentById(R.id.mainContent)).onStreetViewPanoramaReady(new StreetViewPanorama(delegate));
		}
		// Coordinates lead to setPosition; a panorama id leads to setPositionWithID and then an
		// animation to bearing 180 and tilt 10 over 1000 ms.
		assertEquals("[setPosition[lat/lng: (52.0907,5.1214)], setPositionWithID[pano1], "
				+ "animateTo[StreetViewPanoramaCamera{zoom=0.0, tilt=10.0, bearing=180.0}, 1000]]", calls.toString());
	}

	@Test
	public void browserKeepsNavigationInsideAddsCssAndGoesBack() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("webtabUrl", "https://www.cyralor.example/").putString("webtabCss", "body{color:red;font-family:'Open Sans'}").commit();
		shadowOf((Application) app).grantPermissions(Manifest.permission.INTERNET);
		Activity a = open("web", null);
		WebView web = a.findViewById(R.id.webView);
		assertEquals("https://www.cyralor.example/", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Links on the site load inside the WebView instead of leaving the app.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://www.cyralor.example/acties"));
		assertEquals("https://www.cyralor.example/acties", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, "https://www.cyralor.example/acties");
		// The stored CSS is injected after each page load, with its single quotes escaped for the
		// JavaScript string.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("innerHTML = ' body{color:red;font-family:\\'Open Sans\\'} ';"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(web).setCanGoBack(true);
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		// Menu item 2 is the back action and goes back once in the WebView.
		assertTrue(toolbar.getMenu().performIdentifierAction(2, 0));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void appointmentPortalForTheStoredCustomer() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("optifileCustomerNumber", 1234).putLong("customernumber", 5678).commit();
		WebView web = open("optifile_appointment", null).findViewById(R.id.webView);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The portal address is built from the customer number 1234, and 5678 is filled into the
		// page.
		assertTrue(page.contains("src='https://1234.optifile.net/CustomerPortal/CustomerLogin.aspx'"));
		assertTrue(page.contains("value = '5678'"));
	}
}
