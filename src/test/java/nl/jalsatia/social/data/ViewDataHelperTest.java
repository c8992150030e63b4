/*
 * Checks that building an article header from JSON pulls a YouTube link out of the text, whether
 * in short or long form. The text before the link goes into the first body and the text after the
 * line break into the second.
 */
package nl.jalsatia.social.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.jalsatia.social.R;

@RunWith(RobolectricTestRunner.class)
public class ViewDataHelperTest {
	private static String header(String text) throws Exception {
		ViewData v = ViewDataHelper.createForArticleHeader(new JSONObject().put("id", 1).put("description", "Titel").put("text", text));
		// Joins the video id and both bodies with "|"; string concatenation turns a missing value
		// into "null".
		return v.getMetaDataString("youtubeId") + "|" + v.getViewData().get(R.id.textViewNewsBody) + "|" + v.getViewData().get(R.id.textViewNewsBody2);
	}

	@Test
	public void youtubeLinkIsTakenOutOfTheArticleText() throws Exception {
		// The link is cut out, "Kijk " stays in the first body, and the text after the newline
		// moves to the second.
		assertEquals("abc|Kijk |Meer tekst", header("Kijk http://youtu.be/abc\nMeer tekst"));
		assertEquals("xyz|Zie |null", header("Zie http://www.youtube.com/watch?v=xyz"));
		assertEquals("null|Geen video|null", header("Geen video"));
	}
}
