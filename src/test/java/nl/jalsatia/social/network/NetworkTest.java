package nl.jalsatia.social.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import nl.cyralor.TestServer;

/** The app's request classes against the running stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Application app;
	private final List<Object> received = new ArrayList<>();
	private final RequestDataHandler handler = received::add;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		login("geheim");
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	private void login(String password) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("companyId", 3906)
				.putString("username", "jan").putString("password", password).commit();
	}

	private JSONObject answer() {
		TestServer.waitFor(() -> !received.isEmpty());
		return (JSONObject) received.get(0);
	}

	@Test
	public void jsonGetReachesItsHandler() throws Exception {
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(handler, app);
		task.setRequest("servlet/info?type=detail&id=24");
		task.execute();
		JSONObject info = answer();
		assertEquals("Over Cyralor", info.getString("description"));
		assertEquals(2, info.getJSONArray("parts").length());
	}

	@Test
	public void secureGetNeedsTheStoredPassword() throws Exception {
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(handler, app, true, true);
		task.setRequest("servlet/api/user?action=get");
		task.execute();
		assertEquals("Jan", answer().getString("firstname"));

		received.clear();
		login("fout");
		RequestJsonAsyncTask refused = new RequestJsonAsyncTask(handler, app, true, true, false);
		refused.setRequest("servlet/api/user?action=get");
		refused.execute();
		TestServer.waitFor(() -> refused.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(received.isEmpty());
	}

	@Test
	public void postWithResponseReturnsTheComputedAnswer() throws Exception {
		PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("servlet/api/loyalty", handler, app, true, true);
		task.execute(new JSONObject().put("action", "loyalty").put("ownerAddressId", 3906).put("targetId", 501)
				.put("amount", 5).put("datetime", 1000L));
		JSONObject result = answer();
		assertEquals("ok", result.getString("status"));
		assertEquals(125, result.getInt("amount"));
	}

	@Test
	public void postFailuresReachTheCaller() throws Exception {
		DataRequest request = new DataRequest(app);
		try {
			request.postWithResponse("servlet/onbekend", "{}", null, null);
			fail("an error status gave no error");
		} catch (IOException expected) {
		}
		TestServer.stop();
		try {
			request.post("servlet/registration", new Hashtable<String, String>());
			fail("no connection gave no error");
		} catch (IOException expected) {
		}
	}

	@Test
	public void imageRequestDeliversABitmap() {
		RequestImageAsyncTask task = new RequestImageAsyncTask(handler, app);
		task.setRequest(31, 40);
		task.execute();
		TestServer.waitFor(() -> !received.isEmpty());
		assertEquals(40, ((Bitmap) received.get(0)).getHeight());
	}
}
