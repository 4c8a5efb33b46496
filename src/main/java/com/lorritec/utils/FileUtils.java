/*
 * File helpers: a check for a name in the GIF folder, and reading a whole file into memory.
 */
package com.lorritec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
	/** 该gif是否已存在于/sdcard/qsjh/gif/ **/
	public static boolean fileIsExists(String name) {
		// A fixed absolute path, not one taken from Environment.
		return new File("/sdcard/qsjh/gif/" + name).exists();
	}

	/** 文件的全部字节，读取失败返回null **/
	public static byte[] getBytesFromFile(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads in chunks of at most 8192 bytes until read returns -1; e.g. a 20000-byte file
			// can come as 8192, 8192 and 3616.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// Callers get null both for a failed read here and for a missing file in
			// ACache.getAsBinary.
			e.printStackTrace();
			return null;
		}
	}
}
