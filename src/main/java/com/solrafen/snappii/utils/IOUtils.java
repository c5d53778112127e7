/*
 * File helpers built on Guava, Commons IO and the Android content resolver. They cover file
 * extensions and MIME types, copying and clearing files and directories, and unzipping into a
 * directory. They also copy picked content into app storage and delete the local file behind a
 * file value. The methods are static and share no state beyond the log tag.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SFileValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {
	private static final String TAG = IOUtils.class.getSimpleName();

	/**
	 * Text after the last dot of the name, or "" when there is none.
	 */
	public static String getFileExtension(File file) {
		return Files.getFileExtension(file.getName());
	}

	/**
	 * The extension of the last path segment of a path or URL, without its query.
	 */
	public static String getFileExtension(String path) {
		String lastSegment = Uri.parse(path).getLastPathSegment();
		return lastSegment != null ? Files.getFileExtension(lastSegment) : "";
	}

	public static String getMimeType(Context context, File file) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file).toLowerCase());
		return mimeType != null ? mimeType : "*/*";
	}

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public static void copy(File src, File dst) throws IOException {
		// Parent directories are made first, so a copy into a new folder does not fail.
		Files.createParentDirs(dst);
		Files.copy(src, dst);
	}

	/**
	 * Deletes everything inside the directory; the directory itself stays.
	 */
	public static void clearDirectory(File directory) throws IOException {
		FileUtils.cleanDirectory(directory);
	}

	public static void copyDirectoryOneLocationToAnotherLocation(File sourceDirectory, File targetDirectory) throws IOException {
		FileUtils.copyDirectory(sourceDirectory, targetDirectory);
	}

	public static void unzip(File zipFile, File targetDirectory) throws IOException {
		InputStream is = new FileInputStream(zipFile);
		try {
			unzip(is, targetDirectory);
		} finally {
			is.close();
		}
	}

	/**
	 * Writes every entry under the target directory.
	 */
	public static void unzip(InputStream is, File targetDirectory) throws IOException {
		// Not closed here, since closing it would also close the caller's stream.
		ZipInputStream zis = new ZipInputStream(is);
		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
			File file = new File(targetDirectory, entry.getName());
			// Canonical paths resolve "..": with target /t, entry "../x" becomes /x and is
			// rejected. Adding the separator keeps /t2 from passing as inside /t.
			String basePath = targetDirectory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
				throw new IOException("Zip entry is outside the target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				// Parents are made for each file, as an archive may list a file before its
				// directory or omit directory entries.
				Files.createParentDirs(file);
				OutputStream os = new FileOutputStream(file);
				try {
					// Reads only to the end of the current entry; an existing file of that name is
					// overwritten.
					org.apache.commons.io.IOUtils.copy(zis, os);
				} finally {
					os.close();
				}
			}
		}
	}

	/**
	 * Copies what the Uri points at to <storage>/<appId>/<dir>/ under its own file name; ext, when
	 * given, replaces the name's extension, and a name without one takes it from the content
	 * type. Returns null when the content cannot be read.
	 */
	public static File resolveContent(Context context, String dir, String ext, Uri uri) {
		String name = null;
		Cursor cursor = null;
		try {
			// A failing or empty name query is only logged; the name then falls back below.
			cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.w(TAG, "No display name for " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (StringUtils.isBlank(name)) {
			// Uses the last path segment, else a fresh guid, so a name is always present from here
			// on.
			name = StringUtils.defaultIfBlank(uri.getLastPathSegment(), Utils.guid());
		}
		String extension = ext;
		// The extension comes from the given ext first, then from the name, then from the content
		// type; ext "" with name "scan" and type image/png gives "png".
		if (StringUtils.isEmpty(extension)) {
			extension = FilenameUtils.getExtension(name);
			if (StringUtils.isEmpty(extension)) {
				extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
			}
		}
		try {
			// Only the base name is kept, so name "a.png" with ext "jpg" becomes a file a.jpg.
			File file = SnappiiApplication.getInstance().getFileManager().fileToStorage(dir, FilenameUtils.getBaseName(name), extension);
			InputStream is = context.getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			try {
				FileUtils.copyInputStreamToFile(is, file);
			} finally {
				is.close();
			}
			return file;
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + uri, e);
			return null;
		}
	}

	/**
	 * Deletes the local file a value's path points at, if it is one.
	 */
	public static void removeLocalImageFile(SFileValue value) {
		if (value == null || StringUtils.isEmpty(value.getPath())) {
			return;
		}
		Uri uri = Uri.parse(value.getPath());
		// A path with no scheme and a file: Uri are both deleted; content and web Uris are left
		// alone.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			// isFile skips directories and missing files; a failed delete is only logged.
			if (file.isFile() && !file.delete()) {
				Log.w(TAG, "Cannot delete " + file);
			}
		}
	}
}
