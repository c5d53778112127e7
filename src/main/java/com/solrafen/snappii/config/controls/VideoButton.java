/*
 * Configures a button that holds a video URL together with the video id parsed from it. It also
 * carries a URL field id and field value. Setting the URL re-derives the id through
 * getVideoIdFromUrl, so the two stay consistent.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.solrafen.snappii.config.FieldId;

public class VideoButton extends SnappiiButton {

    private static final String TAG = VideoButton.class.getName();

    private FieldId urlFieldId = FieldId.EMPTY;
    private String urlFieldValue = null;
    private String videoUrl = "";
    private String videoId = "";

    public VideoButton(SnappiiButton parent) {
        super(parent);
    }

    public VideoButton(String controlId) {
        setControlId(controlId);
    }

    /**
     * Goes through the SnappiiButton-parameter constructor with btn, then copies the four video
     * fields directly. The id is copied as stored rather than parsed again.
     */
    public VideoButton(VideoButton btn) {
        this((SnappiiButton) btn);
        this.urlFieldId = btn.urlFieldId;
        this.urlFieldValue = btn.urlFieldValue;
        this.videoUrl = btn.getVideoUrl();
        this.videoId = btn.videoId;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    /**
     * The id is recomputed on every set and becomes null when the URL has no "v=".
     */
    public void setVideoUrl(String url) {
        this.videoUrl = url;
        this.videoId = getVideoIdFromUrl(url);
    }

    public String getYoutubeId() {
        return videoId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldValue(String urlFieldValue) {
        this.urlFieldValue = urlFieldValue;
    }

    public FieldId getFieldId() {
        return this.getUrlFieldId();
    }

    /**
     * Takes the text after the first "v=" up to the next "&" or the end. For example,
     * "watch?v=abc123&t=10s" gives "abc123". It returns null when "v=" is absent, and also when
     * url is null, because the exception is caught and only logged.
     */
    public static String getVideoIdFromUrl(String url) {
        String vid = null;
        try {
            int vindex = url.indexOf("v=");
            if (vindex < 0) {
                return null;
            }
            int ampIndex = url.indexOf("&", vindex);
            if (ampIndex < 0) {
                vid = url.substring(vindex + 2);
            } else {
                vid = url.substring(vindex + 2, ampIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return vid;
    }
}
