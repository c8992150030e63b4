/*
 * Checks that L.e posts an error to the stub server's remote log. The record holds level "Error",
 * the given tag, the stored branch id as nativeId, and a message made of the text and the
 * exception's stack trace.
 */
package nl.jalsatia.social.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.cyralor.TestServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// The 101 stored here is what the log record carries as nativeId.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", 101).commit();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void errorIsPostedToTheRemoteLog() throws Exception {
		L.e("Scan mislukt", new IllegalStateException("geen adapter"), "Beacon");
		TestServer.waitFor(() -> server.stored("log").length() > 0);
		JSONObject log = server.stored("log").getJSONObject(0);
		assertEquals("Error", log.getString("level"));
		assertEquals("Beacon", log.getString("tag"));
		assertEquals(101, log.getInt("nativeId"));
		// The message is the text, a newline, the exception's toString, a newline, and then at
		// least one "at" stack frame.
		assertTrue(log.getString("message").startsWith("Scan mislukt\njava.lang.IllegalStateException: geen adapter\n\tat "));
	}
}
