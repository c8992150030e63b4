package nl.jalsatia.social.radio;

import static nl.cyralor.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.main.MainActivityBaseTest;

/**
 * The SoundCloud tab. The SoundCloud API host cannot be had: the JVM's HTTP proxy setting
 * sends its calls to the stand-in server, while localhost stays direct.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudListFragmentTest {
	private ActivityController<MainActivityBaseTest.Launcher> controller;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(TestServer.PORT));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		TestServer.stop();
	}

	@Test
	public void listsTheTracksWithoutTheExcludedGenreAndPlaysOne() {
		String stream = "http://api.soundcloud.com/tracks/7001/stream?client_id=abc";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(stream)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SoundCloudClientId", "abc").putString("SoundCloudExcludeGenre", "Jingles").commit();
		Activity a = (controller = MainActivityBaseTest.start(101)).get();
		int tab = MainActivityBaseTest.tabs(a).indexOf("SoundCloud");
		((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
		Fragment fragment = ((FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter()).getItem(tab);
		TestServer.waitFor(() -> fragment.getView() != null && find(fragment.getView(), ListView.class).getAdapter().getCount() == 2);
		ListView list = find(fragment.getView(), ListView.class);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ochtendshow 3 juni", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
		assertEquals("Live sessie: Kustlicht", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewName)).getText().toString());
		row.findViewById(R.id.listitembackground).performClick();
		TestServer.waitFor(() -> RadioStreamManager.getInstance().isPlaying(stream));
		SwipeRefreshLayout pull = find(fragment.getView(), SwipeRefreshLayout.class);
		pull.setRefreshing(true);
		((DataViewAdapter) list.getAdapter()).update("<html>Service Unavailable</html>".getBytes());
		assertFalse(pull.isRefreshing());
	}
}
