/*
 * Stores each value as a file named by the key's hashCode in decimal, e.g. key "a" becomes file
 * "97". put overwrites that file, and getAsBinary reads it back through FileUtils.
 */
package com.lorritec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;

/** 简单的磁盘缓存：每个key一个文件，放在应用缓存目录的ACache下 **/
public class ACache {
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		// Keys with equal hashCode share one file; a negative hash gives a name such as "-123".
		return new File(dir, String.valueOf(key.hashCode()));
	}

	public void put(String key, byte[] value) {
		// The directory is created on every put, so writes still work after it has been removed.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			out.write(value);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 不存在时返回null **/
	public byte[] getAsBinary(String key) {
		File f = file(key);
		return f.exists() ? FileUtils.getBytesFromFile(f) : null;
	}
}
