package com.solrafen.snappii.common;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.solrafen.snappii.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SnappiiImageDownloader extends BaseImageDownloader {
    public static final String TAG = SnappiiImageDownloader.class.getSimpleName();
    public static final String CONTENT_IMAGES = "ContentImages";

    /**
     * Stays empty if listing the folder fails, so the lookup loop simply finds nothing.
     */
    private String[] assetsImages = new String[0];
    /**
     * Synchronized because the loader calls getStream from several worker threads. Only hits are
     * stored, so a URI with no bundled asset rescans the list on every load.
     */
    private Map<String, String> assetsImagesHash = Collections.synchronizedMap(new HashMap<String, String>());

    private OkHttpClient httpClient;

    public SnappiiImageDownloader(Context context, OkHttpClient httpClient) {
        super(context);
        this.httpClient = httpClient;
        init();
    }

    private void init() {
        try {
            String[] list = context.getAssets().list(CONTENT_IMAGES);
            assetsImages = list;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        InputStream res = null;
        // The "http" prefix covers both http and https URIs.
        if (StringUtils.isNotBlank(imageUri) && imageUri.startsWith("http")){
            try{
                // An asset named with the upper-case hex hash followed by, say, ".png" matches by
                // prefix.
                final String uriHash = Md5.md5(imageUri).toUpperCase();
                String imageName = assetsImagesHash.get(uriHash);
                if (imageName == null){
                    for (String img : assetsImages) {
                        if (img.startsWith(uriHash)){
                            assetsImagesHash.put(uriHash, img);
                            imageName = img;
                            break;
                        }
                    }
                }
                if (imageName != null) {
                    res = getStreamFromAssets("assets://" + CONTENT_IMAGES + "/" + imageName, extra);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // With no asset stream, the base class picks the source by URI scheme; http URIs reach
        // getStreamFromNetwork.
        if (res == null) {
            res = super.getStream(imageUri, extra);
        }
        return res;
    }


    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        Request request = new Request.Builder()
                .url(imageUri)
                .build();

        Response response = httpClient.newCall(request).execute();
        // The body is closed before throwing so the HTTP connection is released.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected response code " + response.code() + " for " + imageUri);
        }

        final ResponseBody body = response.body();
        InputStream imageStream = body.byteStream();
        // contentLength is -1 when the server sends no length. The wrapper reports this value to
        // the loader as the stream's available size.
        int contentLength = (int) body.contentLength();
        return new ContentLengthInputStream(imageStream, contentLength);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // URIs with no recognised scheme arrive here. One beginning with "/", such as
        // "/sdcard/x.jpg", is opened as a local file.
        if (imageUri.startsWith("/")) {
            return new FileInputStream(new File(imageUri));
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
