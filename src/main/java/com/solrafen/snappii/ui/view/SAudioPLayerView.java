/*
 * Plays the audio file named by the bound value through the app-wide AudioController, with a
 * play/pause toggle, a stop button, a seek bar and a time label. setValue decides whether the
 * player is enabled; enable() checks whether the controller's current session holds this view's
 * track and, if so, adopts it and binds the inner listener. Session events come back through that
 * listener, which updates the toggle and the time. While playing, a handler re-posts a runnable
 * every second to refresh the seek bar and label. The seek bar counts whole seconds, while the
 * session works in milliseconds.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.AudioTrack;
import com.solrafen.snappii.audio.AudioUtils;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.audio.PlaybackSessionListener;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SAudioValue;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {

    private static final String TAG = SAudioPLayerView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SAudioValue value;
    private AudioPlayer control;

    private ToggleButton playPauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;

    private Handler updateHandler;
    private PlaybackSession playbackSession;
    private ViewPlaybackSessionListener playbackSessionListener;
    /**
     * Chooses whether the label shows elapsed or remaining seconds; tapping the label flips it.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;

	public SAudioPLayerView(Context context, AudioPlayer control) {
        super(context);
        this.control = control;
        LayoutInflater.from(context).inflate(R.layout.audio_player, this);
		playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
		stopButton = (ImageButton) findViewById(R.id.stop_button);
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		timeView = (TextView) findViewById(R.id.time_view);
        customizeView();

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing session or one that is not playing means play, which creates a session
                // when needed.
                if (playbackSession == null || !playbackSession.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                stop();
			}
		});

		timeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the mode changes here; the label shows the new kind of time at the next
				// updateTime call.
				countDownType = countDownType == CountDownType.ELAPSED_TIME ? CountDownType.REMAINING_TIME : CountDownType.ELAPSED_TIME;
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in whole seconds, because updateTime sets the max to duration /
                // 1000, but the session seeks in milliseconds: progress 75 becomes 75000. This
                // fires only when the user releases the thumb.
                int time = seekBar.getProgress() * 1000;
                seekTo(time);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {			
			}
		});
        // Must exist before disable(), since disable calls reset, which calls stopUpdating on this
        // handler.
        updateHandler = new Handler();
        playbackSessionListener = new ViewPlaybackSessionListener();
        // Stays disabled until setValue supplies a non-empty, enabled value.
        disable();
    }

    public static SAudioPLayerView createView(Context context, AudioPlayer audioPlayer) {
		SAudioPLayerView sAudioPlayerView = new SAudioPLayerView(context, audioPlayer);
        sAudioPlayerView.setControlId(audioPlayer.getControlId());
        sAudioPlayerView.setFrame(audioPlayer.getFrame());
        return sAudioPlayerView;
    }

    private void customizeView() {
        if (!control.isShowStopButton()) {
            stopButton.setVisibility(View.GONE);
        }

        if (!control.isShowSeekBar()) {
            seekBar.setVisibility(View.GONE);
        }

        if (!control.isShowElapsedTime()) {
            timeView.setVisibility(View.GONE);
        }

        // With no theme of its own, the control falls back to the app-wide button theme.
        ControlTheme playerTheme = control.getColorTheme() == null ? SnappiiApplication.getConfig().getButtonTheme() : control.getColorTheme();
        int foregroundColor = playerTheme.getTextColor().toColor();

        // A translucent theme ignores its background color and uses a transparent background.
        int backgroundColor = playerTheme.getTranslucent() ? Color.TRANSPARENT : playerTheme.getBackgroundColor().toColor();

        setBackgroundColor(backgroundColor);
        timeView.setTextColor(foregroundColor);

        // MULTIPLY tints the button and progress drawables with the theme's text color.
        PorterDuffColorFilter foregroundFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        stopButton.getBackground().setColorFilter(foregroundFilter);
        playPauseButton.getBackground().setColorFilter(foregroundFilter);
        seekBar.getProgressDrawable().setColorFilter(foregroundFilter);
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
	public SAudioValue getValue() {
		return value;
	}

	@Override
	public void setValue(SAudioValue value) {
		// The value is stored as a clone under this view's control id, and null becomes an empty
		// value, so the field is never null after this line.
		this.value = value != null ? value.clone(getControlId()) : SAudioValue.createEmpty();
        if (this.value.isEmpty() || !this.value.isEnabled()) {
            disable();
        } else {
            enable();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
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
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the per-second refresh and detaches the listener so the session no longer calls
        // into this view; stop is not called on the session.
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    /**
     * Dims the buttons to alpha 70/255 (about 0.27), zeroes the display and forgets the session
     * without stopping it.
     */
    private void disable() {
        setEnabled(false);
        playPauseButton.setEnabled(false);
        playPauseButton.setAlpha((float)70.0 / (float)255.0);
        stopButton.setEnabled(false);
        stopButton.setAlpha((float)70.0 / (float)255.0);
        seekBar.setEnabled(false);
        reset();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
        // With the reference cleared, the next play() builds a new session.
        playbackSession = null;
    }

    private void enable() {
        setEnabled(true);
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1f * (float)255.0 / (float)255.0);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1f * (float)255.0 / (float)255.0);
        seekBar.setEnabled(true);
        // If the controller is already playing this view's track, for example one started before
        // the view was rebuilt, the view takes over that session.
        boolean isPlaying = isPlayingMe();
        if (isPlaying) {
            playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
            if (playbackSession != null) {
                playbackSession.bindListener(playbackSessionListener);
            }
        } else {
            if (playbackSession != null) {
                playbackSession.unbindListener();
            }
            playbackSession = null;
            // Not this view's track, so no refresh should run for it.
            stopUpdating();
        }
        // Refreshes the display once right away; a null session shows 00:00 with the seek bar at
        // zero.
        updateTime(playbackSession);
        if (isPlaying) {
            // The runnable re-posts itself each second until stopUpdating clears the handler.
            updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        }
        updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
    }

    /**
     * onStop keeps the session's last position on screen, while onError and onDestroy zero the
     * display; onDestroy also clears the reference so the next play creates a fresh session.
     */
    private class ViewPlaybackSessionListener implements PlaybackSessionListener {
        @Override
        public void onStop() {
            updatePlayPauseButton(false);
            updateTime(playbackSession);
            stopUpdating();
        }
        @Override
        public void onPlay() {
            updatePlayPauseButton(true);
        }
        @Override
        public void onPause() {
            updatePlayPauseButton(false);
            stopUpdating();
        }
        @Override
        public void onError() {
            reset();
        }
        @Override
        public void onDestroy() {
            reset();
            playbackSession = null;
        }
    }

    /**
     * Compares track ids only; whether the matched session is playing or paused is not checked.
     * Needs a non-null value, which setValue guarantees before enable runs.
     */
    private boolean isPlayingMe() {
        boolean isPlaying = false;
        PlaybackSession currentPlaying = AudioController.getInstance(getContext()).getCurrentPlaying();
        if (currentPlaying != null) {
            AudioTrack playingTrack = currentPlaying.getTrack();
            // Built the same way play() builds the id for a new track, so a session started by
            // this view matches here.
            String audioId = AudioUtils.createAudioId(value.getPath(), control, SAudioPLayerView.this);
            isPlaying = playingTrack.getId().equals(audioId);
            Log.d(TAG, "playing: " + playingTrack.getId() + " current = " + audioId + "isPlaying = " + isPlaying);
        }
        return isPlaying;
    }

    /**
     * The session is kept after stopping, so the next play() reuses it and binds the listener
     * again.
     */
    private void stop() {
        if (playbackSession != null) {
            playbackSession.stop();
        }
        reset();
    }
    /**
     * Shows unchecked and 00:00, cancels the refresh and unbinds the listener, but keeps the
     * session reference.
     */
    private void reset() {
        updatePlayPauseButton(false);
        updateTime(null);
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }
    private void stopUpdating() {
        // A null token removes every pending callback and message on this handler, including any
        // queued ElapsedTimeUpdater.
        updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The per-second refresh is cancelled only when the session reports onPause to the bound
     * listener.
     */
    private void pause() {
        if (playbackSession != null) {
            playbackSession.pause();
        }
        updatePlayPauseButton(false);
    }

    /**
     * The session is created lazily from the value's path. Binding before play() lets the
     * session's callbacks reach this view.
     */
    private void play() {
        if (playbackSession == null) {
            AudioTrack audioTrack = new AudioTrack(value.getPath(), AudioUtils.createAudioId(value.getPath(), control, this));
            playbackSession = AudioController.getInstance(getContext()).createPlaybackSession(audioTrack);
        }
        playbackSession.bindListener(playbackSessionListener);
        playbackSession.play();
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton(true);
    }

    private void seekTo(int time) {
        if (playbackSession != null) {
            playbackSession.seekTo(time);
        }
    }

    /**
     * Times arrive in milliseconds and integer division truncates them to seconds. With duration
     * 185500 and position 62300, elapsed is 62, remaining is 123 and the max is 185, so the label
     * shows 01:02 or 02:03. A zero duration is handled like no session.
     */
    private void updateTime(PlaybackSession playbackSession) {
        if (playbackSession == null || playbackSession.getDuration() == 0) {
            showTime(0);
            seekBar.setProgress(0);
        } else {
            int elapsedTimeInSeconds = playbackSession.getCurrentPosition() / 1000;
            int remainingTimeInSeconds = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;

            // The max is set only when the duration in seconds changes.
            if (seekBar.getMax() != (playbackSession.getDuration() / 1000)) {
                seekBar.setMax(playbackSession.getDuration()/1000);
            }
            seekBar.setProgress(elapsedTimeInSeconds);

            if (countDownType == CountDownType.ELAPSED_TIME) {
                showTime(elapsedTimeInSeconds);
            } else {
                showTime(remainingTimeInSeconds);
            }
        }
    }

    private void updatePlayPauseButton(boolean isPlaying) {
        playPauseButton.setChecked(isPlaying);
    }

    /**
     * Minutes are not wrapped into hours: 3725 seconds shows as 62:05. A negative count shows
     * "--:--".
     */
    private void showTime(int timeInSeconds) {
        if (timeInSeconds >= 0) {
            timeView.setText(String.format("%02d:%02d", timeInSeconds / 60, timeInSeconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    private enum CountDownType {
        ELAPSED_TIME,
        REMAINING_TIME
    }

	/**
	 * Reads the controller's current session instead of this view's field.
	 */
	private class ElapsedTimeUpdater implements Runnable {

		@Override
		public void run() {
            updateTime(AudioController.getInstance(getContext()).getCurrentPlaying());
            updateHandler.postDelayed(this, 1000);
		}
	}

    /**
     * Focus gain resumes playback, and permanent or transient loss pauses it; any other focus code
     * is ignored.
     */
    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
            }
        }
    }
}
