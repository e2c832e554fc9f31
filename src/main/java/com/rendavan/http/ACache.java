/*
 * Caches strings in files with an expiry time. Each key maps to one file named by the key's
 * hashCode under the app cache directory. The file holds the expiry time in milliseconds, a
 * newline, then the value. Reads and writes share one static lock, so instances using the same
 * directory do not interleave within a process.
 */
package com.rendavan.http;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 简单的文件缓存：应用缓存目录下每个key一个文件，保存时指定有效时间（秒），过期后读取为null
 */
public class ACache {

	private static final Object LOCK = new Object();
	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	/**
	 * Returns a new instance on each call; all of them use the same directory and the shared LOCK.
	 */
	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		return new File(mDir, String.valueOf(key.hashCode()));
	}

	/**
	 * 保存字符串，saveTime秒后过期；文件第一行是过期时间（毫秒）
	 */
	public void put(String key, String value, int saveTime) {
		// saveTime * 1000L is a long, so large second counts do not overflow int. For example, 60
		// gives now + 60000.
		String text = (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value;
		synchronized (LOCK) {
			OutputStream out = null;
			try {
				out = new FileOutputStream(file(key));
				out.write(text.getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(out);
			}
		}
	}

	/**
	 * 读取字符串，不存在或已过期返回null（过期的文件删除）
	 */
	public String getAsString(String key) {
		String text;
		File f = file(key);
		synchronized (LOCK) {
			if (!f.exists()) {
				return null;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				// The loop stops early at end of stream, so n can be below the file length, and
				// only n bytes are decoded.
				byte[] data = new byte[(int) f.length()];
				int n = 0, r;
				while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
					n += r;
				}
				text = new String(data, 0, n, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				close(in);
			}
			int nl = text.indexOf('\n');
			try {
				// A missing newline or a past expiry makes the entry expire, and so does an
				// unparsable time in the catch below: the file is deleted and null returned.
				if (nl < 0 || System.currentTimeMillis() > Long.parseLong(text.substring(0, nl))) {
					f.delete();
					return null;
				}
			} catch (NumberFormatException e) {
				f.delete();
				return null;
			}
		}
		// The value is everything after the first newline, so values may themselves contain
		// newlines.
		return text.substring(text.indexOf('\n') + 1);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
