/*
 * Checks that MainActivity, started against the stub server with branch 101 stored, gives its
 * toolbar the header colour and takes button labels and visibility from the publish info. It then
 * edits the shared publish info JSON that a new instance reads. That shows an unparseable button
 * background with no text colour leaves the button text black.
 */
package nl.cyralor;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.PublishInfoManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", 101).commit();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void startsThemedWithTheButtonsOfPublishInfo() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The header colour comes with the branch config, so the check waits until the toolbar has
		// it.
		TestServer.waitFor(() -> toolbar.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) toolbar.getBackground()).getColor() == Color.parseColor("#1E5AA8"));
		assertEquals("Nieuws", ((TextView) activity.findViewById(R.id.textViewLeftRow1)).getText().toString());
		assertEquals("Delen", ((TextView) activity.findViewById(R.id.textViewRightRow3)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewMiddleRow2).getVisibility());
		// The edited publish info is what the activity built on the next line reads.
		PublishInfoManager.getInstance(activity).getJson().put("btnBackgroundColor", "blauw").remove("btnTextColor");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.textViewLeftRow1)).getCurrentTextColor());
	}
}
