package mobi.jalvato.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;

import mobi.jalvato.android.core.AppCore;

/**
 * Various utility methods for handling bitmaps and HTTP results.
 * 
 */
@SuppressWarnings("nls")
public class HttpBitmapUtils
{
	private static final android.support.v4.util.LruCache lruCache = new android.support.v4.util.LruCache(40);

	private static Bitmap cacheBitmap(String url, byte[] data)
	{
		synchronized (lruCache)
		{
			if (lruCache.get(url) == null)
			{
				lruCache.put(url, data);
			}
		}

		return decodeBitmap(data);
	}

	/**
	 * Decodes an image data buffer into a bitmap object.
	 * The returned bitmap has no density set, so it is not scaled to the
	 * screen density and represents each pixel of the source image directly.
	 * 
	 * @param data The image data to decode.
	 * @return The decoded bitmap.
	 */
	public static Bitmap decodeBitmap(byte[] data)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bitmap != null)
		{
			bitmap.setDensity(0);
		}

		return bitmap;
	}

	public static String buildImageUrl(String url, int width, int height, int flags)
	{
		if (width >= 1 || height >= 1)
		{
			StringBuilder sb = new StringBuilder(256);
			sb.append(AppCore.peekInstance().getMediaApi());
			sb.append("image.php?url=").append(Uri.encode(url));
			sb.append("&size=");
			if (width > 0)
			{
				sb.append(width);
			}
			if (height > 0)
			{
				sb.append('x').append(height);
			}
			if ((flags & 1) != 0)
			{
				sb.append("&limited_size=true");
			}
			if ((flags & 2) != 0)
			{
				sb.append("&crop=true");
			}
			url = sb.toString();
		}
		return url;
	}

	public static byte[] randomBytes()
	{
		File devUrandom = new File("/dev/urandom");

		try
		{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(devUrandom));

			try
			{
				dos.writeLong(System.currentTimeMillis());
				dos.writeLong(System.nanoTime());
				dos.writeInt(Process.myPid());
				dos.writeInt(Process.myUid());
			}
			finally
			{
				dos.close();
			}
		}
		catch (Exception ex)
		{
		}

		byte[] buffer = new byte[512];

		try
		{
			DataInputStream dis = new DataInputStream(new FileInputStream(devUrandom));

			try
			{
				dis.readFully(buffer);
			}
			finally
			{
				dis.close();
			}
		}
		catch (Exception ex)
		{
			new SecureRandom().nextBytes(buffer);
		}

		return buffer;
	}

	public static byte[] readAll(InputStream is)
	{
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		byte[] result = null;

		try
		{
			while (baos.size() < 1048576)
			{
				int count = is.read(buffer);

				if (count == -1)
				{
					break;
				}

				baos.write(buffer, 0, count);
			}

			result = baos.toByteArray();
		}
		catch (IOException ex)
		{
		}

		try
		{
			is.close();
		}
		catch (IOException ex)
		{
			result = null;
		}

		return result;
	}

	public static byte[] readFully(InputStream is, int length)
	{
		byte[] buffer = new byte[length];
		int off = 0;
		byte[] result = null;

		while (off < length)
		{
			int count;

			try
			{
				count = is.read(buffer, off, (length - off));
			}
			catch (IOException ex)
			{
				buffer = null;
				break;
			}

			if (count == -1)
			{
				break;
			}

			off += count;
		}

		if (off != length)
		{
			buffer = null;
		}

		try
		{
			is.close();
			result = buffer;
		}
		catch (IOException ex)
		{
		}

		return result;
	}

	/**
	 * Performs a GET request for binary data hosted on the given URL.
	 * 
	 * @param url The URL to open a connection to.
	 * @return The request result, or null if the request was unsuccessful.
	 */
	public static byte[] download(String url)
	{
		byte[] result = null;

		try
		{
			result = readResponse((HttpURLConnection) new URL(url).openConnection(), null);
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Performs a POST request for binary data hosted on the given URL.
	 * 
	 * @param url The URL to open a connection to.
	 * @param params Optional key/value pairs appended to the POST body.
	 * @return The request result, or null if the request was unsuccessful.
	 */
	public static byte[] post(String url, Uri.Builder params)
	{
		byte[] result = null;

		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			result = readResponse(conn, params);
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * Performs an HTTP request using a given connection.
	 * 
	 * @param conn The HTTP connection to use.
	 * @param params Optional key/value pairs written to the request body, or
	 * null to send no body.
	 * @return The request result, or null if the request was unsuccessful.
	 */
	public static byte[] readResponse(HttpURLConnection conn, Uri.Builder params)
	{
		byte[] result = null;
		conn.setUseCaches(false);

		if (params != null)
		{
			try
			{
				conn.setDoOutput(true);
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params.build().getEncodedQuery());
				dos.flush();
				dos.close();
			}
			catch (Exception ex)
			{
				conn.disconnect();
				return result;
			}
		}

		InputStream is;
		int responseCode;

		try
		{
			is = conn.getInputStream();
			responseCode = conn.getResponseCode();
		}
		catch (Exception ex)
		{
			conn.disconnect();
			return result;
		}

		if (responseCode == HttpURLConnection.HTTP_NO_CONTENT)
		{
			conn.disconnect();
			return new byte[0];
		}

		long length = (is instanceof GZIPInputStream ? -1l : conn.getContentLength());

		result = (length < 1l ? readAll(is) : readFully(is, (int) length));
		conn.disconnect();
		return result;
	}

	/**
	 * Loads a bitmap, using a simple in-memory cache.
	 * 
	 * @param name The low-level file name to load data from.
	 * @return The requested bitmap.
	 */
	public static Bitmap loadBitmap(String name)
	{
		Bitmap bm = getCachedBitmap(name);

		if (bm == null)
		{
			byte[] result = AppCore.peekInstance().readAssetOrFile(null, name);

			if (result != null)
			{
				bm = cacheBitmap(name, result);
			}
		}

		return bm;
	}

	public static Bitmap loadImage(String url, int width, int height, int flags)
	{
		return (url == null || url.length() < 1
				? null
				: getCachedBitmap(buildImageUrl(url, width, height, flags)));
	}

	public static File getExternalCacheDir(String packageName)
	{
		String state = Environment.getExternalStorageState();
		File result = null;
		String path = "Android/data/" + packageName + "/cache";

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File root = Environment.getExternalStorageDirectory();

			if (root != null && root.canWrite())
			{
				File sub = new File(root, path);

				if (sub.isDirectory() || sub.mkdirs())
				{
					result = sub;
				}
			}
		}

		return result;
	}

	public static byte[] getCachedBytes(String url, int width, int height, int flags)
	{
		return (url == null || url.length() < 1
				? null
				: (byte[]) lruCache.get(buildImageUrl(url, width, height, flags)));
	}

	private static Bitmap getCachedBitmap(String key)
	{
		if (key != null)
		{
			byte[] result = (byte[]) lruCache.get(key);

			if (result != null)
			{
				return decodeBitmap(result);
			}
		}

		return null;
	}

	static Bitmap fetchBitmap(String url, int width, int height, int flags)
	{
		String name = buildImageUrl(url, width, height, flags);
		Bitmap result = getCachedBitmap(name);

		if (result == null)
		{
			byte[] rawData = AppCore.peekInstance().fetchData(name, name, 1, false);

			if (rawData != null)
			{
				if (rawData.length <= 1048576)
				{
					result = cacheBitmap(name, rawData);
				}
				else
				{
					result = decodeBitmap(rawData);
				}
			}
		}

		return result;
	}
}
