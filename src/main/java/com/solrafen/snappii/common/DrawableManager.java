/*
 * Configures the process-wide Universal Image Loader singleton and forwards image display requests
 * to it. The constructor takes the cache directory and MD5 file naming from FileManager and builds
 * a disk cache whose files expire after a day. It plugs in SnappiiImageDownloader with an HTTP
 * client from HttpClientFactory, then initialises the singleton. fetchDrawableOnThread relies on
 * that initialisation having run.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solrafen.snappii.network.HttpClientFactory;

import java.io.File;

public class DrawableManager {
    private static final String TAG = DrawableManager.class.getSimpleName();

    private FileManager fileManager;

    public DrawableManager(final Context context, final FileManager fileManager) {
        this.fileManager = fileManager;
        FileNameGenerator nameGenerator = fileManager.getFileNameGenerator();
        File imagesCacheDirectory = fileManager.getCacheDir();

        // The defaults cache images both in memory and on disk.
        DisplayImageOptions defaultOptions = getDisplayOptions(true);
        // No reserve directory is given. Files older than 86400 seconds are treated as absent and
        // downloaded again.
        DiskCache diskCache = new LimitedAgeDiskCache(imagesCacheDirectory, null,
                nameGenerator, 86400L /*24 hours*/);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .diskCache(diskCache)
                .imageDownloader(getImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(false))
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // ImageLoader keeps its first configuration and only warns on later init calls, so
        // constructing a second instance does not reconfigure loading.
        ImageLoader.getInstance().init(config);
    }

    private ImageDownloader getImageDownloader(final Context context) {
        return new SnappiiImageDownloader(context, HttpClientFactory.createHttpClient());
    }

    /**
     * The single flag turns both memory and disk caching on or off. RGB_565 uses two bytes per
     * pixel and drops alpha. EXACTLY scales to the target view size, loading waits 100 ms, and
     * reused views are cleared before loading.
     */
    public static DisplayImageOptions getDisplayOptions(boolean cacheOnDisk) {
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .delayBeforeLoading(100)
                .cacheInMemory(cacheOnDisk)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * Returns at once; the loader fetches and decodes on its own threads with the default options.
     */
    public void fetchDrawableOnThread(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    public void clear() {
    }

    public FileManager getFileManager() {
        return fileManager;
    }
}
