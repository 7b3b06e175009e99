package com.dataeye.sdk.core.util;

import android.content.Context;
import android.os.Environment;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.service.UidManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The app's external files folder, where DebugLog looks for its tag file; "" before init.
	 */
	public static String getLogDir() {
		// Needs SdkConfig to hold a context, so before init this gives "". It also gives "" when
		// external storage is absent.
		Context context = SdkConfig.getContext();
		File dir = context == null ? null : context.getExternalFilesDir(null);
		return dir == null ? "" : dir.getPath();
	}

	/**
	 * Shared storage when it is mounted and writable, so that the uid outlives the app's data;
	 * else the app's files folder.
	 */
	public static String getStoragePath(Context context) {
		// getStoragePath returns no trailing separator, so the name built in file() relies on
		// UidManager.storageDir for it.
		File external = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && external != null
				&& external.canWrite()) {
			return external.getPath();
		}
		return context.getFilesDir().getPath();
	}

	public static boolean createDirs(String path) {
		File dir = new File(path);
		// True when the folder exists afterwards. A plain file at the path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}

	private static File file(Context context, String name) {
		return new File(getStoragePath(context) + UidManager.storageDir + name);
	}

	public static boolean writeString(Context context, String text, String name) {
		File target = file(context, name);
		// The result of making the folders is not checked; a failure shows up as the write
		// returning false.
		createDirs(target.getParent());
		try (OutputStream out = new FileOutputStream(target)) {
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the file's text, or "" when it is missing
	 */
	public static String readString(Context context, String name) {
		File source = file(context, name);
		if (!source.isFile()) {
			return "";
		}
		try (InputStream in = new FileInputStream(source)) {
			// The buffer is sized from the file's length, and the loop fills all of it.
			byte[] data = new byte[(int) source.length()];
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
