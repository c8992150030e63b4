package nl.jalsatia.social.network;

/**
 * Receives the result of a request: a JSONObject, a Bitmap or a byte[], or null when it failed.
 */
public interface RequestDataHandler {
	void update(Object data);
}
