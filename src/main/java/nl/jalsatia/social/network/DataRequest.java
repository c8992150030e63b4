/*
 * Performs the app's HTTP calls against the configured server and keeps a raw copy of each
 * downloaded response in the app cache directory, so callers can show cached data before a fresh
 * download finishes. Each download method reads the whole body through getBytesFromConnection,
 * writes it to a cache file named from the request string's hashCode, and then parses or decodes
 * it. The matching FromCache methods rebuild the same file name and read it back. Post and put
 * methods send form or JSON bodies, with optional Basic authentication and the action, companyId
 * and deviceId headers set through the setters. Constructing an instance replaces the process-wide
 * default HTTPS host name verifier.
 */
package nl.jalsatia.social.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.PublishInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest {
	/**
	 * Captured once when the class loads, before any constructor installs its own verifier, so the
	 * delegate is the platform check and not an earlier instance of the custom one.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	private Context context = null;
	private boolean secure = false;
	/**
	 * Optional headers: action is sent by both JSON post paths, while companyId, only when above
	 * zero, and deviceId, only when not null, are sent only by postOrPutWithResponse.
	 */
	private String action;
	private int companyId;
	private String deviceId;

	public DataRequest(Context context) {
		this(context, false);
	}

	/**
	 * Each construction installs a new verifier as the JVM-wide default, so it governs all later
	 * HTTPS connections in the process, not just this instance's.
	 */
	public DataRequest(final Context context, boolean secure) {
		this.context = context;
		this.secure = secure;

		// Host name verifier that accepts the ad hosts, the configured server and the web tab host,
		// provided the platform verifier also matches the host name against the certificate
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				// Preferences and the server URL are read on every verification, so a changed
				// server or web tab URL takes effect without building a new DataRequest.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				String host = PublishInfoManager.getInstance(context).getServerUrl();
				String url = sharedPreferences.getString("webtabUrl", "");
				boolean hostOK = hostname.endsWith("google.com") || hostname.endsWith("gstatic.com")
						|| hostname.endsWith("googlesyndication.com") || hostname.endsWith("googleadservices.com")
						|| hostname.endsWith("doubleclick.net") || hostname.endsWith("adsafeprotected.com")
						|| host.contains(hostname) || url.contains(hostname) || hostname.contains("optifile.net");
				if (!hostOK) L.e("HostnameVerifier unverified: " + hostname);
				return hostOK && PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		};

		// Install the host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);

	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Fetches a JSON object from a server path and caches the raw body under the relative url as
	 * passed in, before space escaping, so getJsonFromCache must be called with that same string.
	 * The cache file is written before parsing, so a body that is not valid JSON is still cached
	 * and the JSONException reaches the caller.
	 */
	public JSONObject getJson(String url, String username, String password) throws Exception {
		// Only spaces are escaped, so servlet/info?q=a b becomes servlet/info?q=a%20b, and the
		// path is appended to the server URL with no separator added.
		String fullUrl = PublishInfoManager.getInstance(context).getServerUrl() + url.replace(" ", "%20");
		URL urlObject = new URL(fullUrl);
		URLConnection urlConnection = urlObject.openConnection();

		if (username != null && password != null) {
			// NO_WRAP keeps the encoded credentials on one line; a line break inside the header
			// value would corrupt the request.
			urlConnection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
		}
		urlConnection.connect();

		byte[] data = getBytesFromConnection(urlConnection);
		String jsonString = new String(data);

		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		// A url whose hashCode is -12345 maps to Social_cache_-12345; urls with equal hash codes
		// share one file.
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false /* not append */);
		fileOutputStream.write(data);
		fileOutputStream.close();

		return new JSONObject(jsonString);
	}

	/**
	 * Downloads an absolute url as raw bytes and caches them under that url's hash for
	 * getBytesFromCache; unlike getJson, no server prefix or authentication is added.
	 */
	public byte[] getBytesFromUrl(String url) throws Exception {
		URL urlObject = new URL(url);
		URLConnection urlConnection = urlObject.openConnection();
		urlConnection.connect();

		byte[] bytes = getBytesFromConnection(urlConnection);

		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false /* not append */);
		fileOutputStream.write(bytes);
		fileOutputStream.close();

		return bytes;
	}

	/**
	 * Reads the body to the end into memory. The buffered stream keeps the one-byte reads cheap,
	 * and the finally block closes the stream even if a read fails. An empty body yields a
	 * zero-length array.
	 */
	private byte[] getBytesFromConnection(URLConnection urlConnection) throws IOException {
		InputStream inStream = urlConnection.getInputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);

		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		try {
			while (true) {
				int bite = bufferedInputStream.read();
				if (bite == -1) break;

				boas.write((byte) bite);
			}
		} finally {
			bufferedInputStream.close();
		}

		return boas.toByteArray();
	}

	/**
	 * Checks only that the file exists, so an empty or unparsable cache file still counts as
	 * cached.
	 */
	public boolean hasInCache(String url) {
		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		return cacheFile.exists();
	}

	/**
	 * Returns null when no cache file exists or when reading or parsing fails, and an empty
	 * JSONObject when the file exists but has zero bytes, so callers can tell nothing cached from
	 * a cached empty response.
	 */
	public JSONObject getJsonFromCache(String url) {
		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);

		JSONObject json = null;
		if (cacheFile.exists()) {
			try {
				byte[] data = new byte[(int) cacheFile.length()];
				FileInputStream fileInputStream = new FileInputStream(cacheFile);
				try {
					fileInputStream.read(data, 0, data.length);
					if (data.length > 0) {
						String jsonString = new String(data);
						json = new JSONObject(jsonString);
					} else {
						json = new JSONObject();
					}
				} finally {
					fileInputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Returns the whole cache file as bytes, or null when no file exists for this url.
	 */
	public byte[] getBytesFromCache(String url) {
		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);

		byte[] data = null;
		if (cacheFile.exists()) {
			try {
				data = new byte[(int) cacheFile.length()];
				FileInputStream fileInputStream = new FileInputStream(cacheFile);
				fileInputStream.read(data, 0, data.length);
				fileInputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Builds the media URL with a fixed width of 1600. For id 42 and height 300 the path is
	 * servlet/media?action=image&width=1600&id=42&height=300. getBitmapFromCache(Integer, Integer)
	 * builds the identical string, so both resolve to the same cache file; a null id or height is
	 * appended as the text null.
	 */
	public Bitmap getBitmap(Integer id, Integer height) throws Exception {
		String url = PublishInfoManager.getInstance(context).getServerUrl() + "servlet/media?action=image&width=1600"
				+ "&id=" + id + "&height=" + height;
		return getBitmap(url);
	}

	/**
	 * Caches the raw bytes, not the bitmap. BitmapFactory returns null for undecodable data, but
	 * those bytes are still written to the cache.
	 */
	public Bitmap getBitmap(String url) throws Exception {
		URL urlObject = new URL(url);
		URLConnection urlConnection = urlObject.openConnection();
		urlConnection.connect();

		byte[] data = getBytesFromConnection(urlConnection);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);
		FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false /* not append */);
		fileOutputStream.write(data);
		fileOutputStream.close();

		return bitmap;
	}

	public Bitmap getBitmapFromCache(Integer id, Integer height) {
		String url = PublishInfoManager.getInstance(context).getServerUrl() + "servlet/media?action=image&width=1600"
				+ "&id=" + id + "&height=" + height;
		return getBitmapFromCache(url);
	}

	/**
	 * Decodes straight from the file stream. Returns null if no file exists, the bytes cannot be
	 * decoded or reading fails.
	 */
	public Bitmap getBitmapFromCache(String url) {
		int hash = url.hashCode();
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, "Social_cache_" + hash);

		Bitmap bitmap = null;
		if (cacheFile.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(cacheFile);
				bitmap = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;

	}

	/**
	 * Sends the parameters as a URL-encoded form body and never reads a response body, since input
	 * is disabled. Exceptions are printed and rethrown unchanged.
	 */
	public void post(String url, Hashtable<String, String> parameters) throws IOException {
		try {
			String fullUrl = PublishInfoManager.getInstance(context).getServerUrl() + url;
			URL urlObject = new URL(fullUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(false);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

			StringBuilder parameterSB = new StringBuilder();
			Set<String> keys = parameters.keySet();
			// Each key and value is encoded separately, and pairs are joined with an ampersand.
			// Hashtable key order is unspecified, so {a=1, b=x y} may become a=1&b=x+y or
			// b=x+y&a=1.
			for (String key : keys) {
				parameterSB.append(URLEncoder.encode(key, "UTF-8"));
				parameterSB.append("=");
				parameterSB.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
				parameterSB.append("&");
			}
			// Drops the trailing ampersand; with no parameters the body stays empty.
			if (parameterSB.length() > 0) {
				parameterSB.setLength(parameterSB.length() - 1);
			}

			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// URL encoding leaves only ASCII characters.
			outputStream.writeBytes(parameterSB.toString());

			outputStream.close();
			// The buffered request is only sent once the response is requested
			urlConnection.getResponseCode();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sends a UTF-8 JSON body with the optional action header. The response code is read to
	 * complete the exchange, but the body is never read; exceptions are logged and rethrown.
	 */
	public void post(String url, String json) throws IOException {
		try {
			String fullUrl = PublishInfoManager.getInstance(context).getServerUrl() + url;
			URL urlObject = new URL(fullUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			if (action != null) urlConnection.setRequestProperty("action", action);

			DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
			outputStream.write(json.getBytes("UTF-8"));
			outputStream.close();
			urlConnection.getResponseCode();

		} catch (MalformedURLException e) {
			Log.e("Social", "DataRequest.post: " + e.getMessage());
			throw e;
		} catch (ProtocolException e) {
			Log.e("Social", "DataRequest.post: " + e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.e("Social", "DataRequest.post: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns the parsed response, or null for an empty body.
	 */
	public JSONObject postWithResponse(String url, String json, String username, String password)
			throws IOException, JSONException {
		return postOrPutWithResponse("POST", url, json, username, password);
	}

	public JSONObject putWithResponse(String url, String json, String username, String password)
			throws IOException, JSONException {
		return postOrPutWithResponse("PUT", url, json, username, password);
	}

	/**
	 * Shared by postWithResponse and putWithResponse: sets the method, headers and Basic auth,
	 * writes the JSON body in UTF-8, then reads and parses the whole response. All request
	 * properties must be set before connect(), which is why the connect call follows them.
	 */
	private JSONObject postOrPutWithResponse(String postOrPut, String url, String json, String username,
			String password) throws IOException, JSONException {
		JSONObject outJson = null;
		HttpURLConnection urlConnection = null;
		try {
			String fullUrl = PublishInfoManager.getInstance(context).getServerUrl() + url;
			URL urlObject = new URL(fullUrl);
			urlConnection = (HttpURLConnection) urlObject.openConnection();

			urlConnection.setRequestMethod(postOrPut);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			if (username != null && password != null) {
				String encoded = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
				urlConnection.setRequestProperty("Authorization", "Basic " + encoded);
			}
			if (action != null) urlConnection.setRequestProperty("action", action);
			// A companyId of zero, the preference default that PostAsyncWithResponseTask reads,
			// means no header is sent.
			if (companyId > 0) urlConnection.setRequestProperty("companyId", "" + companyId);
			if (deviceId != null) urlConnection.setRequestProperty("deviceId", "" + deviceId);
			urlConnection.connect();

			DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
			outputStream.write(json.getBytes("UTF-8"));
			outputStream.close();

			InputStream inStream = urlConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inStream);

			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			while (true) {
				int bite = bufferedInputStream.read();
				if (bite == -1) break;

				boas.write((byte) bite);
			}

			String jsonString = new String(boas.toByteArray());
			// An empty body yields null rather than a parse error, so callers must handle a null
			// result even on success.
			if (jsonString.length() > 0) {
				outJson = new JSONObject(jsonString);
			}

		} catch (MalformedURLException e) {
			Log.e("Social", "MalformedURLException - DataRequest.post: " + e.getMessage(), e);
			throw e;
		} catch (ProtocolException e) {
			Log.e("Social", "ProtocolException - DataRequest.post: " + e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			Log.e("Social", "IOException - DataRequest.post: " + e.getMessage(), e);
			throw e;
		} catch (JSONException e) {
			Log.e("Social", "JSONException - DataRequest.post: " + e.getMessage(), e);
			throw e;
		} finally {
			// Runs on success and failure alike, releasing the connection after the response is
			// consumed or an exception is rethrown.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return outJson;
	}
}
