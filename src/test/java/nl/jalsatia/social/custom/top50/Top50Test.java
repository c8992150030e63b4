/*
 * Tests the chart screens of branch 101: the weekly top-50 list with its Vorige and Volgende
 * controls, a song's detail screen, and the album chart. setUp launches the branch before each
 * test, and tearDown stops the server. day formats the expected week labels in the default locale,
 * and rows from Screens renders each list row's texts for comparison.
 */
package nl.jalsatia.social.custom.top50;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.cyralor.TestServer;
import nl.jalsatia.social.main.BasePortraitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Top50Test {
	@Before
	public void setUp() throws Exception {
		launch(101);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	static String day(long ms) {
		return new SimpleDateFormat("d MMMM", Locale.getDefault()).format(new Date(ms));
	}

	@Test
	public void listsTheChartsWeekByWeekAboveTheControlBar() throws Exception {
		Activity top50 = open("top50", null);
		View root = top50.getWindow().getDecorView();
		// The latest week loads first with four rows; its first row gives position, title, artist
		// and the VW, W and HP figures.
		TestServer.waitFor(() -> list(top50).getAdapter().getCount() == 4);
		assertEquals("1|Late trein|De Dijkers|VW: 3|W: 2|HP: 1|", rows(list(top50)).split("\n")[0]);
		ListView list = list(top50);
		assertTrue(list.getChildCount() > 0);
		assertTrue(find(root, day(1717750800000L)) != null);
		// "Volgende" is hidden on the newest week.
		assertEquals(View.GONE, find(root, "Volgende").getVisibility());

		// "Vorige" steps back one week: 1717750800000 minus 1717146000000 is 604800000 ms, exactly
		// seven days, and "Volgende" appears.
		find(root, "Vorige").performClick();
		assertTrue(find(root, day(1717146000000L)) != null);
		assertEquals(View.VISIBLE, find(root, "Volgende").getVisibility());
		assertEquals("2|Zomeravond|De Dijkers|VW: 1|W: 2|HP: 1|", rows(list(top50)).split("\n")[1]);
		// Opens the second row, Zomeravond, whose detail screen is then built from the started
		// intent.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(top50).getNextStartedActivity();
		ActivityController<BasePortraitActivity> song = Robolectric.buildActivity(BasePortraitActivity.class, intent).setup();
		View songRoot = song.get().getWindow().getDecorView();
		TestServer.waitFor(() -> find(songRoot, "YouTube: zomer01") != null);
		assertTrue(find(songRoot, "Bekijk in Youtube") != null);
		// A pause and resume, then an idle pass, come before the fragment count at the end, which
		// must still be one.
		song.pause().resume();
		TestServer.waitFor(() -> true);
		// Menu item 2 shares the song; the chooser's wrapped intent carries text built from title,
		// artist, chart figures and both links.
		shadowOf(song.get()).clickMenuItem(2);
		Intent share = shadowOf(song.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Zomeravond\nDe Dijkers\nNR: 2  VW: 1  W: 2  HP: 1\n\nhttps://www.youtube.com/watch?v=zomer01\n\nhttps://music.example/zomeravond\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, song.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof YouTubePlayerFragment).count());
	}

	@Test
	public void opensTheChartOfTheGivenType() throws Exception {
		// The second argument picks the chart type; the album chart has three rows.
		Activity albums = open("top50", "top50_albums");
		TestServer.waitFor(() -> list(albums).getAdapter().getCount() == 3);
		assertEquals("1|Thuishaven|De Dijkers|VW: -|W: 1|HP: 1|", rows(list(albums)).split("\n")[0]);
	}
}
