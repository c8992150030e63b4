/*
 * Robolectric tests of the profile-item list screen, which receives its items as a JSON array in
 * the "id" extra and returns the edited array in the "result" extra. Its rows come from the server
 * after the screen is built, and the adapter shows one more row than there are items; position 0
 * is not an item. Editors are started from the list's intents and built by hand, and close passes
 * each editor's result back to the list the way the system would. The test adds an item with a
 * photo, deletes one, and then reads what the list returns.
 */
package nl.jalsatia.social.fragments.login;

import static nl.cyralor.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import nl.cyralor.TestServer;
import nl.jalsatia.social.R;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileItemListFragmentTest {
	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Hands the editor's result back to the list, as the system does when the editor closes. */
	private static void close(Activity list, Intent request, Activity editor) {
		// Delivers the editor's result code and intent to the list as the answer to the request
		// intent.
		shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void itemsAreAddedWithPhotoEditedAndDeletedAndReturned() throws Exception {
		start("jan", "geheim");
		Activity list = start(new Intent(RuntimeEnvironment.getApplication(), BasePortraitActivity.class).putExtra("activity", "profileItemList")
				.putExtra("id", "[{\"id\":1,\"name\":\"12-AB-34\"},{\"id\":3},{\"id\":2,\"name\":\"56-CD-78\"}]"));
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		// Four adapter rows hold the three items.
		TestServer.waitFor(() -> rows.getAdapter().getCount() == 4);

		// Menu item 2 starts the editor for a new item, whose delete button is hidden.
		shadowOf(list).clickMenuItem(2);
		Intent add = shadowOf(list).getNextStartedActivity();
		Activity editor = start(add);
		assertEquals(View.GONE, editor.findViewById(R.id.deleteButton).getVisibility());
		((EditText) editor.findViewById(R.id.nameEditText)).setText("Bello");
		editor.findViewById(R.id.fotoButton).performClick();
		// Chooser entry 0 takes the photo from the camera's 8x8 bitmap.
		shadowOf(latest()).clickOnItem(0);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Leaving the editor with back sets its result, which close then passes to the list.
		editor.onBackPressed();
		close(list, add, editor);
		// Five rows now hold four items.
		assertEquals(5, rows.getAdapter().getCount());

		// Position 1 is the first item, "12-AB-34".
		shadowOf(rows).performItemClick(1);
		Intent edit = shadowOf(list).getNextStartedActivity();
		editor = start(edit);
		assertEquals("12-AB-34", text(editor, R.id.nameEditText));
		// Deleting closes the editor with a result that removes the item, so the count drops back
		// to four.
		editor.findViewById(R.id.deleteButton).performClick();
		close(list, edit, editor);
		assertEquals(4, rows.getAdapter().getCount());

		// Back on the list finishes it with RESULT_OK and the items as JSON.
		list.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		JSONArray result = new JSONArray(shadowOf(list).getResultIntent().getStringExtra("result"));
		// The nameless item stays at index 0, "56-CD-78" moves to index 1 and the new item is
		// last.
		assertEquals(3, result.length());
		assertEquals("56-CD-78", result.getJSONObject(1).getString("name"));
		assertEquals("Bello", result.getJSONObject(2).getString("name"));
		// The new item's photo was written to a non-empty temporary file named in imageTempFile.
		assertTrue(new File(result.getJSONObject(2).getString("imageTempFile")).length() > 0);
	}
}
