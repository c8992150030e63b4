/*
 * Searches a JSON array of tracks for the first one whose "permalink" equals the given permalink
 * and returns its "stream_url" with "?client_id=" and the client id appended. Returns null when
 * nothing matches, the matching track lacks "stream_url", the permalink is null or parsing fails.
 * The bytes are decoded with the platform's default charset.
 */
package nl.jalsatia.social.radio;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudHelper {
    public static String getStreamUrlByPermalinkId(byte[] jsonResponse, String clientId, String permalink) {
        String streamUrl = null;
        try {
            JSONArray jsonArray = new JSONArray(new String(jsonResponse));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("permalink")) {
                    if(permalink != null && permalink.equals(jsonObject.getString("permalink"))) {
                        if (jsonObject.has("stream_url")) {
                            return jsonObject.getString("stream_url") + "?client_id=" + clientId;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamUrl;
    }

}
