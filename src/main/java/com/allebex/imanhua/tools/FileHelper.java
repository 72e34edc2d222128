/*
 * Builds File objects for the app folders under external storage, creating each folder on first
 * use, and reads or writes whole files as UTF-8 text. The constructor fixes the cache folder once
 * per instance, while getDownloadDir looks its folder up again on every call. getFolderSize and
 * cleanCache walk a tree recursively, cleanCache through Helper.delFolder.
 */
package com.allebex.imanhua.tools;

import android.content.Context;
import android.os.Environment;

import com.allebex.imanhua.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders under external storage (Constants.CACHE_DIRECTORY and
 * Constants.DOWNLOAD_DIRECTORY) and plain text files.
 */
public class FileHelper {

	private File cacheDir;

	public FileHelper(Context context) {
		cacheDir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIRECTORY);
		// The mkdirs result is not checked, so callers get the same File whether or not the folder
		// could be created.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getCacheDir() {
		return cacheDir;
	}

	/**
	 * Deletes everything inside the cache folder and keeps the folder.
	 */
	public void cleanCache() {
		// listFiles returns null when cacheDir is not a readable folder, and in that case nothing
		// is deleted.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files)
				Helper.delFolder(f.getAbsolutePath());
		}
	}

	/**
	 * Size of everything under file, in MB.
	 */
	public static float getFolderSize(File file) {
		// Divides the byte total by 1024 twice. For example, 3,145,728 bytes gives 3.0.
		return getSize(file) / 1024f / 1024f;
	}

	private static long getSize(File file) {
		File[] files = file.listFiles();
		// A null listing means file is not a readable folder, so its own length counts; a missing
		// path adds 0.
		if (files == null)
			return file.length();
		long size = 0;
		for (File f : files)
			size += getSize(f);
		return size;
	}

	public static File getDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.DOWNLOAD_DIRECTORY);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static String readTextFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		// The buffer is sized from the length up front. The loop stops when the buffer is full or
		// the stream ends, and only the first off bytes are decoded, so a file that shrank in
		// between still decodes.
		byte[] bytes = new byte[(int) file.length()];
		int off = 0, count;
		while (off < bytes.length && (count = is.read(bytes, off, bytes.length - off)) != -1)
			off += count;
		is.close();
		return new String(bytes, 0, off, "UTF-8");
	}

	public static void writeTextFile(File file, String text) throws IOException {
		// FileOutputStream truncates an existing file, so the text replaces any old content.
		OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}
}
