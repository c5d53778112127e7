/*
 * Maps URLs to local files and supplies directory and file-writing helpers over two storage areas.
 * The constructor creates the image cache directory, which DrawableManager's disk cache also uses,
 * and a package-named directory for longer-lived files, placing a .nomedia marker in each. URLs
 * are named through the MD5 generator, so getFile and getPermanentFile give one URL the same base
 * name in different directories. fileToStorage instead builds readable paths under the storage
 * directory, grouped by app id. The write helpers log failures rather than throwing.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Hashing the URL gives the same file name every time for the same URL and keeps URL
     * characters out of file names.
     */
    private final Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

    private File cacheDir;
    private File fileStorageDir;

    public FileManager(Context con) {
        cacheDir = createDirectory(StorageUtils.getCacheDirectory(con));
        forbidMediaScanning(cacheDir);

        String packageName = con.getApplicationContext().getPackageName();
        fileStorageDir = createDirectory(StorageUtils.getOwnCacheDirectory(con, packageName));
        forbidMediaScanning(fileStorageDir);
    }

    public FileNameGenerator getFileNameGenerator() {
        return fileNameGenerator;
    }

    public File getFile(String url){
        String extension = FilenameUtils.getExtension(url);
        return getFile(url, extension);
    }

    public File getFile(String url, String extension) {
        String fileName = getFileNameGenerator().generate(url);
        // A blank extension leaves the bare hash, with no trailing dot.
        if (StringUtils.isNotBlank(extension)) {
            fileName = fileName + "." + extension;
        }
        File f = new File(cacheDir, fileName);
        return f;
    }

    public File getPermanentFile(String url) {
        return getPermanentFile(url, null);
    }

    /**
     * Unlike getFile, no dot is inserted here, so callers must pass ".jpg" rather than "jpg". A
     * null extension leaves the bare hash.
     */
    public File getPermanentFile(String url, String extension) {
        String fileName = getFileNameGenerator().generate(url);
        if (extension != null) {
            fileName = fileName + extension;
        }
        File f = new File(fileStorageDir, fileName);
        return f;
    }

    public void clearCacheDirectory() {
        clearDirectory(cacheDir);
    }

    /**
     * Recurses into subdirectories first so they are empty before their own delete. The directory
     * passed in is kept. A missing directory makes listFiles return null, and nothing happens.
     * Failed deletes are ignored.
     */
    public void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    clearDirectory(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Encodes the text as UTF-8 and overwrites the file. Errors are logged, and the finally block
     * closes both streams whether or not the copy succeeded.
     */
    public void writeTextToFile(File path, String text) {

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new ByteArrayInputStream(text.getBytes("UTF-8"));
            os = new FileOutputStream(path);
            IoUtils.copyStream(is, os, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);
        }
    }

    /**
     * Closes the caller's input stream in every case, so it cannot be reused after this call.
     */
    public void writeStreamToFile(InputStream is, File path) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            IoUtils.copyStream(is, os, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);
        }
    }

    /**
     * Returns the same File object whether or not mkdirs succeeded.
     */
    public static File createDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * The empty .nomedia file tells the Android media scanner not to index images in this
     * directory. IO failures are only logged at verbose level.
     */
    public static void forbidMediaScanning(File directory){
        try {
            if (directory.exists() && directory.isDirectory()) {
                File nomedia = new File(directory.getPath()+File.separator+".nomedia");
                if (!nomedia.exists()){
                    nomedia.createNewFile();
                }
            }
        } catch (IOException e) {
            Log.v(TAG, e.getMessage());
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getFileStorageDir() {
        return fileStorageDir;
    }

    public File fileToStorage(String dir, String filename, String extension) throws IOException {

        return fileToStorage(new String[]{dir}, filename, extension);
    }

    /**
     * App id 7, dir {"photos","2"}, filename "a" and extension "jpg" give
     * <storage>/7/photos/2/a.jpg. Parent directories are created but the file itself is not. The
     * id comes from config when it is loaded, otherwise from the appDbId resource.
     */
    public File fileToStorage(String[] dir, String filename, String extension) throws IOException {
        Integer appId = 0;
        if (SnappiiApplication.getConfig() != null) {
            appId = SnappiiApplication.getConfig().getAppDbId();
        } else {
            appId = SnappiiApplication.getContext().getResources().getInteger(R.integer.appDbId);
        }
        String path = getFileStorageDir() + File.separator + appId + File.separator +
                StringUtils.join(dir, File.separator) + File.separator + filename +
                (StringUtils.isEmpty(extension) ? "" : "." + extension);
        File destFile = new File(path);
        Files.createParentDirs(destFile);

        return destFile;
    }


    /**
     * Returns the path unchanged if nothing exists there. Otherwise each try is rebuilt from the
     * original name: with /d/img.png and /d/img(1).png taken, the result is /d/img(2).png.
     */
    public static String getNearestAvailableName(String filePath) {
        String filePathToReturn = filePath;
        String parent = new File(filePath).getParent();
        String filename = Files.getNameWithoutExtension(filePath);
        String extension = Files.getFileExtension(filePath);
        File f = new File(filePath);
        int i = 1;
        while (f.exists()) {
            filePathToReturn = parent + File.separator + filename + "(" + i + ")"
                    + (StringUtils.isNotEmpty(extension) ? "." + extension : "");
            f = new File(filePathToReturn);
            i++;
        }
        return filePathToReturn;
    }

    /**
     * First tries the cache file carrying the URL's extension. Failing that, it scans the cache
     * directory for a file named exactly the hash.
     */
    public File getFileWithNameIfExists(String imgUrl) {
        File resultFile = null;
        File file = getFile(imgUrl);
        if (file.exists()) {
            resultFile = file;
        } else {
            final String urlFileName = getFileNameGenerator().generate(imgUrl);
            File parentDirFile = new File(file.getParent());
            File[] filesWithName = parentDirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // A name with any extension differs from the bare hash, so only an
                    // extension-less file matches.
                    String name = FilenameUtils.getName(filename);
                    return name.equals(urlFileName);
                }
            });
            // listFiles returns null for a missing directory. When several files match, the first
            // is used.
            if (filesWithName != null && filesWithName.length > 0) {
                resultFile = filesWithName[0];
            }
        }
        return resultFile;
    }
}
