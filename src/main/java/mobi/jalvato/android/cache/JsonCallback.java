package mobi.jalvato.android.cache;

import org.json.JSONObject;

/**
 * Callback interface for HTTP JSON based requests.
 * 
 */
public interface JsonCallback
{
	/**
	 * Called from the main UI thread when a request completes.
	 * 
	 * @param request The request ID.
	 * @param json The request's resulting JSON object.
	 */
	void onJson(int request, JSONObject json);
}
