package mobi.jalvato.android.cache;

import android.graphics.Bitmap;

public interface BitmapCallback
{
	/**
	 * Called from the main UI thread when a bitmap request completes. If the
	 * request failed, the bitmap may be null.
	 * 
	 * @param request The request ID.
	 * @param tag An optional tag provided by the caller.
	 * @param bitmap The fetched bitmap.
	 */
	void onBitmap(int request, int tag, Bitmap bitmap);
}
