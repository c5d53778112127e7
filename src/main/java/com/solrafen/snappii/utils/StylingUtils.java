/*
 * Resolves font names to Typeface objects for the app. Names are registered first, each mapped
 * either to a bundled asset path in localFonts or, in preview mode, to a download URL in netFonts.
 * getTypeFaceByName then checks the application's font cache, then assets, then the network, and
 * falls back to the system default. Downloaded fonts are written to the file manager's cache as
 * ".ttf" files and read back from there on later calls. FontsLoadingTask registers every
 * configured font off the main thread and, in preview, downloads the network fonts ahead of use.
 */
package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StylingUtils {

    public static final String FONT_EXTENSION = ".ttf";
    public static final String FONT_TAHOMA = "Tahoma";
    public static final String FONT_VERDANA = "Verdana";
    public static final String DEFAULT = "Default";

    public static final String TAG = StylingUtils.class.getSimpleName();

    /**
     * Both maps are synchronized wrappers because registration runs on a background task while
     * lookups may run on other threads.
     */
    public static final Map<String, String> localFonts = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> netFonts = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * The whole lookup runs under the class lock, so two threads cannot load and cache the same
     * font at once. Only fonts actually loaded are cached; a fallback to the default is not
     * stored, so an unknown name is looked up again on each call. Any exception is logged and the
     * typeface found so far is returned, which may be null.
     */
    public static Typeface getTypeFaceByName(String name) {
        Typeface typeFace = null;
        try {
            synchronized (StylingUtils.class) {
                HashMap<String, Typeface> fontsCache = SnappiiApplication.getInstance().getFontsMap();
                typeFace = fontsCache.get(name);

                if (typeFace == null) {
                    AssetManager assetManager = SnappiiApplication.getContext().getAssets();

                    String fileName = localFonts.get(name);
                    if (fileName != null) {
                        typeFace = Typeface.createFromAsset(assetManager, fileName);
                    }
                    if (typeFace != null) {
                        fontsCache.put(name, typeFace);
                    } else {
                        String fileUrl = netFonts.get(name);
                        if (fileUrl != null) {
                            typeFace = loadFromUrl(fileUrl, true);
                        }
                        if (typeFace != null) {
                            fontsCache.put(name, typeFace);
                        } else {
                            typeFace = getDefaultTypeFace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Font: \"" + name + "\". " + e.getMessage());
        }

        return typeFace;
    }

    public static Typeface getDefaultTypeFace() {
        return Typeface.DEFAULT;
    }

    /**
     * Uses the config's global font; if that throws, is missing, or resolves to the exact default
     * instance, Tahoma is tried. The identity check works because getDefaultTypeFace always
     * returns the same Typeface.DEFAULT object. Null is never returned.
     */
    public static Typeface getAppTypeFace() {
        Typeface tf = null;
        try {
            tf = getTypeFaceByName(SnappiiApplication.getConfig().getGlobalFont());
        } catch (Exception ignored) {
        }

        if (tf == null || tf == getDefaultTypeFace()) {
            try {
                tf = getTypeFaceByName(FONT_TAHOMA);
            } catch (Exception ignored) {
            }
        }
        if (tf == null) {
            tf = getDefaultTypeFace();
        }

        return tf;
    }

    /**
     * With useCache, a font file already in the cache is used without downloading. Otherwise the
     * download runs on the thread pool and the caller waits on get until it finishes; any failure
     * is logged and null is returned.
     */
    private static Typeface loadFromUrl(final String urlString, Boolean useCache) {
        final FileManager fileManager = SnappiiApplication.getInstance().getFileManager();

        Typeface tf = null;
        try {
            if (useCache) {
                tf = getFromLocalCache(urlString);
            }
            if (tf == null) {
                tf = new AsyncTask<Void, Void, Typeface>() {
                    @Override
                    protected Typeface doInBackground(Void... params) {
                        Typeface typeface = null;
                        File cachedFile = null;
                        InputStream in = null;
                        FileOutputStream out = null;
                        try {
                            URL url = new URL(urlString);
                            // The file manager derives the cache file from the URL and the "ttf"
                            // extension, the same key getFromLocalCache uses, so a later call
                            // finds this file.
                            cachedFile = fileManager.getFile(urlString, "ttf");

                            in = url.openStream();
                            out = new FileOutputStream(cachedFile);
                            IoUtils.copyStream(in, out, null);
                            Log.i(TAG, "Font loading complete: " + url);

                            typeface = Typeface.createFromFile(cachedFile);
                        } catch (Exception ex) {
                            Log.e(TAG, "Load font from url " + urlString + " failed");
                            // A partly written file is deleted so a later cache lookup does not
                            // load an incomplete font.
                            if (cachedFile != null) {
                                cachedFile.delete();
                            }
                        } finally {
                            IoUtils.closeSilently(in);
                            IoUtils.closeSilently(out);
                        }
                        return typeface;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can't write URL to cache", ex);
        }
        return tf;
    }

    /**
     * Returns null when the cache folder or the file for this key does not exist.
     */
    private static Typeface getFromLocalCache(String key) {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File cacheFolder = fileManager.getCacheDir();
        if (cacheFolder.exists()) {
            File cachedFile = fileManager.getFile(key, "ttf");
            if (cachedFile.exists()) {
                return Typeface.createFromFile(cachedFile);
            }
        }
        return null;
    }

    public static Map<String, String> addNetFont(String name, String url) {
        netFonts.put(name, url);
        return netFonts;
    }

    /**
     * Returns the font for the first listed name that is registered, skipping "Default"; if none
     * matches, the app font is used. For example, ("Default", "Arial", "Verdana") with only
     * Verdana registered gives Verdana. The two maps are copied under their own locks because
     * iterating a synchronized map needs manual locking.
     */
    public static Typeface getTypeFaceOneOf(String... names) {
        HashMap<String, String> fonts = new LinkedHashMap<>();
        synchronized (localFonts) {
            fonts.putAll(localFonts);
        }
        synchronized (netFonts) {
            fonts.putAll(netFonts);
        }

        Typeface tf = null;
        for (String name : names) {
            if (DEFAULT.equals(name)) {
                continue;
            }
            if (fonts.containsKey(name)) {
                tf = getTypeFaceByName(name);
                break;
            }
        }

        if (tf == null) {
            tf = getAppTypeFace();
        }

        return tf;
    }

    /**
     * Unrecognised or null styles map to normal, and matching is case-sensitive, so "Bold" also
     * gives normal.
     */
    public static int getStyleByName(String style) {
        int s = Typeface.NORMAL;
        if ("bold".equals(style)) {
            s = Typeface.BOLD;
        } else if ("italic".equals(style)) {
            s = Typeface.ITALIC;
        } else if ("bolditalic".equals(style)) {
            s = Typeface.BOLD_ITALIC;
        }
        return s;
    }

    public static boolean isLocalFont(String name) {
        return localFonts.containsKey(name);
    }

    /**
     * Returns null when no config is loaded or the fonts base URL is blank. Spaces are
     * percent-encoded, so base B and "Open Sans" give B + "Open%20Sans.ttf".
     */
    public static String getNetworkFontUrl(String name) {
        String url = null;
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String fontsUrl = config.getFontsUrl();
            if (StringUtils.isNotBlank(fontsUrl)) {
                url = fontsUrl + name.replace(" ", "%20") + FONT_EXTENSION;
            }
        }
        return url;
    }

    /**
     * "Default" is never registered. In preview, a font not already bundled is mapped to its
     * network URL, which is null if no base URL is set. Otherwise the asset path is built from the
     * lowercased name with spaces turned into underscores, so "Open Sans" becomes
     * "fonts/open_sans.ttf".
     */
    public static void registerFont(String name) {
        if (DEFAULT.equals(name)) {
            return;
        }
        if (SnappiiApplication.getInstance().isPreview()) {
            if (!isLocalFont(name)) {
                addNetFont(name, getNetworkFontUrl(name));
            }
        } else {
            localFonts.put(name, "fonts/" + name.toLowerCase().replace(" ", "_") + FONT_EXTENSION);
        }
    }

    /**
     * Needs a loaded config, since getFonts is called on it directly. Preloading in preview goes
     * through loadFromUrl with the cache enabled, so fonts already on disk are not downloaded
     * again; the typefaces loaded here are not put in the in-memory font cache.
     */
    public static class FontsLoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Set<String> fonts = SnappiiApplication.getConfig().getFonts();
            Iterator<String> fontIterator = fonts.iterator();
            while (fontIterator.hasNext()) {
                String font = fontIterator.next();
                StylingUtils.registerFont(font);
            }

            if (SnappiiApplication.getInstance().isPreview()) {
                Iterator<String> iterator = netFonts.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        loadFromUrl(netFonts.get(key), true);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }

            return null;
        }
    }

}
