package mobi.jalvato.android.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Asynchronous task for HTTP bitmap requests.
 * 
 */
public class BitmapTask extends HandlerTask
{
	private final int tag;
	private final String url;
	private final int width;
	private final int height;
	private final int flags;
	private final BitmapCallback callback;
	private Bitmap bitmap = null;

	/**
	 * Constructs a new bitmap request.
	 * 
	 * @param request The request ID.
	 * @param tag The request tag.
	 * @param url The image URL.
	 * @param callback The callback listener to dispatch events to.
	 */
	public BitmapTask(int request, int tag, String url, int width, int height, int flags, BitmapCallback callback,
		Handler handler)
	{
		super(request, handler);
		this.tag = tag;
		this.url = url;
		this.width = width;
		this.height = height;
		this.flags = flags;
		this.callback = callback;
	}

	/**
	 * Performs the bitmap request. On a background thread this fetches the
	 * bitmap and posts this task to the handler; on the main thread the
	 * bitmap is passed to the callback.
	 */
	@Override
	public void run()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			callback.onBitmap(requestId, tag, bitmap);
		}
		else
		{
			bitmap = HttpBitmapUtils.fetchBitmap(url, width, height, flags);
			handler.post(this);
		}
	}
}
