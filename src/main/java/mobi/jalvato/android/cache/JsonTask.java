/*
 * Fetches JSON on a background thread, parses it, then posts itself to the handler, where the
 * second run on the main looper delivers the result to the callback.
 */
package mobi.jalvato.android.cache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import mobi.jalvato.android.core.AppCore;

import org.json.JSONObject;

/**
 * Asynchronous task for HTTP JSON requests.
 * 
 */
public class JsonTask extends HandlerTask
{
	private final String url;
	private Uri.Builder params;
	private final String cacheKey;
	private final int flags;
	private final JsonCallback callback;
	private JSONObject json = null;

	public JsonTask(int request, String url, String key, int flags, JsonCallback callback, Handler handler,
		Uri.Builder params)
	{
		super(request, handler);
		this.url = url;
		this.cacheKey = key;
		this.flags = flags;
		this.callback = callback;
		this.params = params;
	}

	public byte[] fetch(String url, Uri.Builder params)
	{
		return (params != null ? HttpBitmapUtils.post(url, params) : HttpBitmapUtils.download(url));
	}

	@Override
	public void run()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			// A null json means the fetch or the parse failed.
			callback.onJson(requestId, json);
		}
		else if (callback == null)
		{
			// With no callback, the request is only sent; its result is dropped and nothing is
			// posted.
			fetch(url, params);
		}
		else
		{
			byte[] rawData;

			// Flag bit 2 bypasses AppCore's fetchData and sends the request directly; otherwise
			// bit 1 is passed as fetchData's last argument.
			if ((flags & 2) != 0)
			{
				rawData = fetch(url, params);
			}
			else
			{
				rawData = AppCore.peekInstance().fetchData(url, cacheKey, 0, ((flags & 1) != 0));
			}

			if (rawData != null)
			{
				try
				{
					// An empty body, such as the zero-length result of a 204 response, becomes an
					// empty JSONObject.
					json = (rawData.length < 1
							? new JSONObject()
							: new JSONObject(new String(rawData, "UTF-8")));
				}
				catch (Exception ex)
				{
					json = null;
				}
			}

			handler.post(this);
		}
	}
}
