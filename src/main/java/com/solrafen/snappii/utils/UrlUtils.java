/*
 * Small URL helpers: a substring test for hosts that have their own apps, and a lookup of a URL's
 * content type by opening a connection to it.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UrlUtils {

    private static final String TAG = UrlUtils.class.getName();
    public static final String[] SITES_WITH_APPS = new String[]{"youtube.com", "linkedin.com"};
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; ru; rv:1.9.2.24) Gecko/20111103 Firefox/3.6.24 ( .NET CLR 3.5.30729)";

    public static boolean isSiteWithApp(String url) {
        for (String site : SITES_WITH_APPS) {
            if (url.contains(site)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a malformed URL, an I/O failure, or a response without a content type; HTTP
     * connections are disconnected afterward whether or not the header was read.
     */
    public static String getUrlContentType(String url) {
        try {
            URL urlObj = new URL(url);
            URLConnection urlConnection = urlObj.openConnection();
            try {
                return urlConnection.getContentType();
            } finally {
                if (urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }
        } catch (MalformedURLException ex) {
            Log.w(TAG, ex.getMessage() + ": " + url);
        } catch (IOException ex) {
            Log.w(TAG, ex.getMessage() + ": " + url);
        }
        return null;
    }

}
