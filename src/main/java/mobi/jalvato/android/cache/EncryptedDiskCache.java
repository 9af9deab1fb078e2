/*
 * Caches downloaded byte arrays as files in a cache directory, keyed by entry name, with an index
 * from entry key to file name that is saved to and loaded from the app-private file "cacheIdx" by
 * Java serialization. When an AES/GCM cipher is available, each file holds a random 12-byte IV
 * followed by the encrypted data, and the data may also be deflated. get() reads a fresh cached
 * file or downloads and stores a new one. purge(), run through run(), deletes files the index does
 * not reference. Index state is guarded by locking the index map, while the stream methods lock
 * this object because they share one Cipher.
 */
package mobi.jalvato.android.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.jalvato.android.core.AppCore;

public class EncryptedDiskCache implements FilenameFilter, Runnable
{
	private final Context context;
	/**
	 * Maps entry key to the file name inside cacheDir; all reads and writes lock this map.
	 */
	private final HashMap index;
	/**
	 * Keys of entries larger than 32768 bytes written while caching is disabled; saveIndex removes
	 * them before writing the index.
	 */
	private final HashSet largeEntryKeys = new HashSet();
	private final Cipher cipher;
	private final SecretKeySpec keySpec;
	private final File cacheDir;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Snapshot of indexed file names, set only for the duration of purge's listFiles call so that
	 * accept can consult it.
	 */
	private HashSet keepFiles = null;
	/**
	 * Null unless startTouchTracking was called; get records each requested entry here while
	 * caching is enabled.
	 */
	private HashSet touchedKeys = null;
	private boolean dirty;

	public EncryptedDiskCache(Context context, byte[] keyBytes)
	{
		this.context = context;
		SecretKeySpec spec = null;
		Cipher cip = null;

		try
		{
			spec = new SecretKeySpec(keyBytes, "AES");
			cip = Cipher.getInstance("AES/GCM/NoPadding");
		}
		catch (Exception ex)
		{
		}

		keySpec = spec;
		cipher = cip;
		File dir = (cip == null ? null : HttpBitmapUtils.getExternalCacheDir(context.getPackageName()));

		if (dir == null)
		{
			dir = context.getCacheDir();
		}

		cacheDir = dir;
		HashMap map = readIndex();
		index = (map == null ? new HashMap() : map);
		// A missing or unreadable index starts dirty, so the first saveIndex writes a new one.
		dirty = (map == null);
	}

	/**
	 * The entry is written to a new temp file, and its name goes into the index only if
	 * writeStream succeeded; a replaced key's old file is no longer indexed and is left for purge.
	 */
	private void writeEntry(String key, byte[] buffer, boolean compress)
	{
		try
		{
			File tmp = File.createTempFile("uni", "", cacheDir);

			if (writeStream(new FileOutputStream(tmp), buffer, compress))
			{
				synchronized (index)
				{
					if (buffer.length > 32768 && !AppCore.peekInstance().isCacheEnabled())
					{
						largeEntryKeys.add(key);
					}

					dirty = true;
					index.put(key, tmp.getName());
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Compression wraps the cipher stream, so data is deflated before encryption. Closing the
	 * outermost stream flushes the deflater and the GCM tag, so a close failure also reports
	 * false.
	 */
	private synchronized boolean writeStream(OutputStream stream, byte[] buffer, boolean compress)
	{
		boolean result = true;

		try
		{
			if (cipher != null)
			{
				// A fresh random IV is drawn for every write, so no IV is reused with the same
				// key.
				byte[] iv = new byte[12];
				random.nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
				stream.write(iv);
				stream = new CipherOutputStream(stream, cipher);
			}

			if (compress)
			{
				stream = new DeflaterOutputStream(stream);
			}

			stream.write(buffer);
		}
		catch (Exception ex)
		{
			result = false;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Mirrors writeStream: it reads the 12-byte IV first, then decrypts and optionally inflates.
	 * readAll stops after about 1 MiB, and any exception yields null.
	 */
	private synchronized byte[] readStream(InputStream stream, boolean uncompress)
	{
		byte[] result = null;

		try
		{
			if (cipher != null)
			{
				byte[] iv = new byte[12];
				new DataInputStream(stream).readFully(iv);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
				stream = new CipherInputStream(stream, cipher);
			}

			if (uncompress)
			{
				stream = new InflaterInputStream(stream);
			}

			result = HttpBitmapUtils.readAll(stream);
		}
		catch (Exception ex)
		{
			try
			{
				stream.close();
			}
			catch (Exception x)
			{
			}
		}

		return result;
	}

	/**
	 * Returns the decoded bytes, or null when the file is missing, stale or unreadable. For
	 * example, with mode 0, online, and a file modified 90000 ms ago, the age is at least 60000,
	 * so the file is not read.
	 */
	private byte[] readFile(String key, File file, int mode, boolean force)
	{
		AppCore app = AppCore.peekInstance();
		boolean exists = file.exists();
		byte[] result = null;
		boolean read = exists;

		// Unless forced or offline with the cache enabled, files dated in the future and
		// mode 0 files older than a minute are treated as stale
		if (exists && !force && (!app.isCacheEnabled() || app.isOnline()))
		{
			long age = System.currentTimeMillis() - file.lastModified();

			// An age of exactly zero also counts as stale.
			if (age <= 0l || (mode == 0 && age >= 60000l))
			{
				read = false;
			}
		}

		if (read)
		{
			try
			{
				result = readStream(new FileInputStream(file), (mode == 0));
			}
			catch (Exception ex)
			{
			}
		}

		// Missing files lose their index entry, but unreadable ones are removed only when forced
		// or with caching disabled, so a stale file stays available for get's forced fallback.
		if (!exists || (result == null && (force || !app.isCacheEnabled())))
		{
			remove(key, file);
		}

		return result;
	}

	/**
	 * Returns null on any failure, including a missing file or contents that are not a HashMap.
	 */
	private HashMap readIndex()
	{
		HashMap result = null;

		try
		{
			FileInputStream stream = context.openFileInput("cacheIdx");
			ObjectInputStream objects;

			try
			{
				objects = new ObjectInputStream(stream);
			}
			catch (IOException ex)
			{
				stream.close();
				throw ex;
			}

			try
			{
				result = (HashMap) objects.readObject();
			}
			finally
			{
				objects.close();
			}
		}
		catch (Exception ex)
		{
		}

		return result;
	}

	/**
	 * With caching enabled, only unindexed files are deleted, through the accept filter. Otherwise
	 * every file is deleted, and the index is cleared when any file existed.
	 */
	private void purge()
	{
		if (AppCore.peekInstance().isCacheEnabled())
		{
			synchronized (index)
			{
				keepFiles = new HashSet(index.values());
			}

			File[] files = cacheDir.listFiles(this);
			keepFiles = null;

			if (files != null && files.length > 0)
			{
				for (File f : files)
				{
					f.delete();
				}
			}
		}
		else
		{
			File[] files = cacheDir.listFiles();

			if (files != null && files.length > 0)
			{
				for (File f : files)
				{
					f.delete();
				}

				synchronized (index)
				{
					dirty = true;
					index.clear();
					largeEntryKeys.clear();
				}
			}
		}
	}

	/**
	 * Marks the index dirty even if the key was absent, and deletes the given file or else the
	 * indexed one.
	 */
	public void remove(String key, File file)
	{
		String name;

		synchronized (index)
		{
			dirty = true;
			name = (String) index.remove(key);
		}

		if (file != null)
		{
			file.delete();
		}
		else if (name != null)
		{
			new File(cacheDir, name).delete();
		}
	}

	/**
	 * Reads touchedKeys, so startTouchTracking must come first when enabled is true. Keys are
	 * collected under the lock and removed after it, since remove takes the lock itself.
	 */
	public void evictUntouched(boolean enabled)
	{
		if (enabled)
		{
			HashSet set = new HashSet();

			synchronized (index)
			{
				for (Object key : index.keySet())
				{
					if (!touchedKeys.contains(key))
					{
						set.add((String) key);
					}
				}
			}

			for (Object key : set)
			{
				remove((String) key, null);
			}
		}

		touchedKeys = null;
	}

	public boolean isEnabled()
	{
		return (cipher != null);
	}

	/**
	 * On reload the cached read is skipped, and the file is deleted when caching is disabled. A
	 * download that fails or exceeds 1048576 bytes is not stored. For example, a 2000000-byte
	 * download with caching enabled and an indexed file returns a forced read of the old file
	 * instead, while with caching disabled the large download itself is returned.
	 */
	public byte[] get(String url, String entry, int type, boolean reload)
	{
		boolean cacheEnabled = AppCore.peekInstance().isCacheEnabled();

		String name;

		synchronized (index)
		{
			if (cacheEnabled && touchedKeys != null)
			{
				touchedKeys.add(entry);
			}

			name = (String) index.get(entry);
		}

		File file = null;
		byte[] result = null;

		if (name != null)
		{
			file = new File(cacheDir, name);

			if (reload)
			{
				if (!cacheEnabled)
				{
					remove(entry, file);
				}
			}
			else
			{
				result = readFile(entry, file, type, false);
			}
		}

		if (result == null)
		{
			result = HttpBitmapUtils.download(url);

			if (result == null || result.length > 1048576)
			{
				if (cacheEnabled && file != null)
				{
					result = readFile(entry, file, type, true);
				}
			}
			else
			{
				writeEntry(entry, result, (type == 0));
			}
		}

		return result;
	}

	/**
	 * Used only by purge's listFiles, so that it lists files absent from the keepFiles snapshot.
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		return !keepFiles.contains(name);
	}

	/**
	 * Returns true without writing when nothing changed. Large entries are removed first, and
	 * false is returned only on an IOException.
	 */
	public boolean saveIndex()
	{
		synchronized (index)
		{
			if (!dirty)
			{
				return true;
			}

			for (Object key : largeEntryKeys)
			{
				remove((String) key, null);
			}

			largeEntryKeys.clear();
		}

		try
		{
			FileOutputStream stream = context.openFileOutput("cacheIdx", Context.MODE_PRIVATE);
			ObjectOutputStream objects;

			try
			{
				objects = new ObjectOutputStream(stream);
			}
			catch (IOException ex)
			{
				stream.close();
				throw ex;
			}

			try
			{
				synchronized (index)
				{
					objects.writeObject(index);
					dirty = false;
				}
			}
			finally
			{
				objects.close();
			}
		}
		catch (IOException ex)
		{
			return false;
		}

		return true;
	}

	public void startTouchTracking()
	{
		touchedKeys = new HashSet();
	}

	/**
	 * Lets purge be posted to run on another thread.
	 */
	@Override
	public void run()
	{
		purge();
	}
}
