/*
 * Builds an ID by joining the decimal hash codes of the URL, the control and the view's tag, with
 * the tag part left empty when the tag is null.
 */
package com.solrafen.snappii.audio;

import android.view.View;

import com.solrafen.snappii.config.controls.SnappiiButton;

public class AudioUtils {

    public static String createAudioId(String url, SnappiiButton control, View audioPlayer) {
        return String.valueOf(url.hashCode()) + String.valueOf(control.hashCode()) + (audioPlayer.getTag() != null ? audioPlayer.getTag().hashCode() : "");
    }
}
