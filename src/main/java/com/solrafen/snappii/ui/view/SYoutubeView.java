/*
 * Embeds a YouTube player fragment in a frame layout. The constructor inflates a container and
 * adds the fragment through the host activity's fragment manager. setValue stores the value and
 * starts fragment initialization, with this view as the callback. On success the video whose id is
 * the value's text is cued. Fullscreen requests open an external watch URL at the current second,
 * while the embedded player stays inline.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, SView {
    private final static String TAG = SYoutubeView.class.getName();

    Config config;

    /**
     * Passed as the developer key on each fragment initialization.
     */
    private String key = "YOUR_YOUTUBE_API_KEY";

    private SValue sValue;

    /**
     * Guards against re-entering the fullscreen hand-off while it is running.
     */
    boolean fullScreen = false;

    String controlId;
    private YouTubePlayerFragment fragment;
    SnappiiFrame frame;

    public SYoutubeView(Context context, String controlId) {
        super(context);
        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        this.frame = snappiiButton.getFrame();

        // The context must be an Activity; otherwise the cast throws.
        Activity activity=(Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.youtube_layer,this, true);

        fragment = new YouTubePlayerFragment();

        FragmentTransaction fragmentTransaction=activity.getFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.youtube_container,fragment);
        // The transaction is committed asynchronously, so the fragment is attached after the
        // constructor returns.
        fragmentTransaction.commit();

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {
        // A restored player keeps its earlier setup, and none of these calls run.
        if (!wasRestored) {
            youTubePlayer.setFullscreenControlFlags(8);

            youTubePlayer.setShowFullscreenButton(true);
            final String videoId = getValue().getTextValue();
            // Cueing loads the video without starting playback.
            youTubePlayer.cueVideo(videoId);
            YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener() {

                @Override
                public void onFullscreen(boolean b) {
                    if (b && !fullScreen) {
                        fullScreen = true;
                        Activity context=fragment.getActivity();

                        // The start time is whole seconds by integer division; for example, 65400
                        // ms becomes #t=65.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId + "#t=" + youTubePlayer.getCurrentTimeMillis() / 1000));
                        intent.putExtra("finish_on_ended", true);
                        intent.putExtra("force_fullscreen", true);
                        context.startActivity(intent);
                        // Returns the embedded player to inline mode as soon as the external
                        // viewer is launched.
                        youTubePlayer.setFullscreen(false);
                        fullScreen = false;
                    } else {
                        youTubePlayer.setFullscreen(false);
                        fullScreen = false;
                    }
                }
            };
            youTubePlayer.setOnFullscreenListener(onFullscreenListener);

        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

        Toast.makeText(getContext(), "error", Toast.LENGTH_SHORT).show();

        // Recoverable errors show the library's own error dialog with request code 1. Other errors
        // show the result in a long toast.
        if (youTubeInitializationResult.isUserRecoverableError()) {
            youTubeInitializationResult.getErrorDialog((Activity) getContext(), 1).show();
        } else {
            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", youTubeInitializationResult.toString());
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return sValue;
    }

    @Override
    public void setValue(SValue sValue) {
        // A null value is ignored: the old value stays and the player is not initialized again.
        if (sValue!=null) {
            this.sValue = sValue;
            // Initializing again on each non-null value restarts the callback sequence, which
            // re-cues the video.
            fragment.initialize(key, this);
        }

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Adds nothing beyond the default restore.
        super.onRestoreInstanceState(state);
    }
}
