/*
 * Plays one audio track at a time through a single MediaPlayer owned by a process-wide singleton
 * built on the application context. Callers create a PlaybackSession per track and drive it with
 * play, pause, stop and seek. The session calls back into the controller, which tracks the
 * player's lifecycle in playerState and reports stop, pause, error and destroy to the session's
 * listener. Playback starts asynchronously: prepareAndPlay sets the data source and calls
 * prepareAsync, and onPrepared starts the player. Audio focus is requested on each start and
 * abandoned on pause, stop and reset.
 */
package com.solrafen.snappii.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Controller class for audio playback.
 */
public class AudioController implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = AudioController.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance hand a fully constructed controller
     * to other threads.
     */
    private static volatile AudioController instance;
    private MediaPlayer mediaPlayer;
    private Context applicationContext;
    private AudioManager audioManager;
    /**
     * compareTo checks depend on the enum's declaration order, NOT_INITIALIZED through STOPPED, so
     * a new state must be placed where those range checks stay correct.
     */
    private AudioPlayerState playerState;
    private PlaybackSession playbackSession;

    public static AudioController getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioController.class) {
                if (instance == null)
                    instance = new AudioController(context.getApplicationContext());
            }
        }
        return instance;
    }

    private AudioController(Context pContext) {
        applicationContext = pContext;
        audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // play through the music stream
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    private void play(PlaybackSession session) {
        if (session == null) {
            reset();
            destroyPlaybackSession();
        } else {
            Log.d(TAG, "Play track Id = " + session.getTrack().getId());
            // A session with the same track id resumes the current player, even if it is a
            // different session object. Any other track destroys the old session, whose listener
            // gets onDestroy, and prepares from scratch.
            if (playbackSession != null && session.getTrack().getId().equals(playbackSession.getTrack().getId())) {
                resume(session);
            } else {
                reset();
                destroyPlaybackSession();
                playbackSession = session;
                prepareAndPlay(playbackSession);
            }
        }
    }

    private void resume(PlaybackSession session) {
        // Any state from PREPARED onward, STOPPED included, starts directly; after a stop the
        // position was rewound to 0, so the track replays from the start.
        if (mediaPlayer != null && playerState.compareTo(AudioPlayerState.PREPARED) >= 0) {
            startPlayer();
        } else {
            // An INITIALIZED player is reset and a PREPARING one released, so prepareAndPlay
            // always begins from NOT_INITIALIZED.
            if (!AudioPlayerState.NOT_INITIALIZED.equals(playerState)) {
                reset();
            }
            playbackSession = session;
            prepareAndPlay(playbackSession);
        }
    }

    private void startPlayer() {
        Log.d(TAG, "Start player for trackId = " + playbackSession.getTrack().getId());
        // request audio focus
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // nothing to start if mediaPlayer is already playing
        if (mediaPlayer.isPlaying()) {
            Log.d(TAG, "Media player is playing");
        } else {
            try {
                mediaPlayer.start();
                playerState = AudioPlayerState.PLAYING;
            } catch (IllegalStateException e) {
                Log.d(TAG, "Error start player", e);
            }
        }
    }


    public PlaybackSession createPlaybackSession(AudioTrack track) {
        return new PlaybackSessionImpl(track);
    }

    private void destroyPlaybackSession() {
        if (playbackSession != null) {
            playbackSession.destroy();
            playbackSession = null;
        }
    }

    private void stop() {
        // NOT_INITIALIZED and INITIALIZED have nothing to stop, so no listener is told. A
        // preparing player is released; otherwise it is paused and rewound and stays prepared.
        if (playerState.compareTo(AudioPlayerState.PREPARING) < 0) {
            Log.d(TAG, "Player is not initialized");
        } else {
            if (AudioPlayerState.PREPARING.equals(playerState)) {
                releasePlayer();
            } else {
                stopPlayer();
            }
            notifyStopped();
        }
    }

    private void reset() {
        // A player in the middle of an asynchronous prepare is released and replaced rather than
        // reset; both paths leave playerState at NOT_INITIALIZED.
        if (AudioPlayerState.PREPARING.equals(playerState)) {
            releasePlayer();
        } else {
            resetPlayer();
        }
    }

    private void pause() {
        if (AudioPlayerState.PLAYING.equals(playerState)
                || AudioPlayerState.PAUSED.equals(playerState)) {
            Log.d(TAG, "Pause player");
            pausePlayer();
            notifyPaused();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerState = AudioPlayerState.PREPARED;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "on error: " + what + ", " + extra);
        reset();
        notifyError();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void notifyStopped() {
        if (playbackSession != null)
            playbackSession.notifyStop();
    }

    private void notifyPaused() {
        if (playbackSession != null)
            playbackSession.notifyPaused();
    }

    private void notifyError() {
        if (playbackSession != null)
            playbackSession.notifyError();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus does not restart playback; after a loss, the player stays paused
            // until play is called again.
            case AudioManager.AUDIOFOCUS_GAIN:
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                break;
        }
    }

    private void prepareAndPlay(PlaybackSession playbackSession) {
        if (mediaPlayer == null) {
            // recreate a released media player
            initMediaPlayer();
        }
        // a fresh player needs its data source first
        if (AudioPlayerState.NOT_INITIALIZED.equals(playerState)) {
            // If setDataSource fails, the state stays NOT_INITIALIZED, so the prepare step below
            // is skipped and the listener gets onError instead of playback.
            setDataSource(playbackSession.getTrack().getUrl());
        }
        // prepare music
        if (AudioPlayerState.INITIALIZED.equals(playerState)) {
            prepare();
        }

    }

    public void setDataSource(String url) {
        try {
            mediaPlayer.setDataSource(url);
            Log.d(TAG, "Load audio from " + url);
            playerState = AudioPlayerState.INITIALIZED;
        } catch (IOException | IllegalArgumentException | IllegalStateException |
                SecurityException e) {
            Log.e(TAG, "Error set data source", e);
            notifyError();
        }
    }

    public void prepare() {
        try {
            mediaPlayer.prepareAsync();
            // The state moves to PREPARING only once prepareAsync has been accepted; onPrepared
            // later sets PREPARED and starts playback.
            playerState = AudioPlayerState.PREPARING;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error prepare", e);
        }
    }

    private void pausePlayer() {
        mediaPlayer.pause();
        // stop requesting audio focus when paused
        audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.PAUSED;
    }

    private void stopPlayer() {
        Log.d(TAG, "Stop player");
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.STOPPED;
    }

    private void resetPlayer() {
        Log.d(TAG, "Reset player");
        mediaPlayer.reset();
        audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    private void releasePlayer() {
        Log.d(TAG, "Release player");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A new player is created at once, so mediaPlayer is non-null again after a release.
        initMediaPlayer();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    public PlaybackSession getCurrentPlaying() {
        return playbackSession;
    }

    /**
     * Sessions act on the controller's one player and state, so each call reaches whatever track
     * is loaded at that moment, not necessarily this session's.
     */
    private class PlaybackSessionImpl extends PlaybackSession {

        public PlaybackSessionImpl(AudioTrack track) {
            super(track);
        }

        @Override
        public void seekTo(int time) {
            // allow seek only for player with these states
            if (canSeekTo()) {
                mediaPlayer.seekTo(time);
            }
        }

        @Override
        public int getCurrentPosition() {
            return canGetCurrentPosition() ? mediaPlayer.getCurrentPosition() : 0;
        }

        private boolean isPlayerReady() {
            return playerState.compareTo(AudioPlayerState.PREPARED) >= 0;
        }

        private boolean canGetDuration() {
            return isPlayerReady();
        }

        private boolean canGetCurrentPosition() {
            return playerState != AudioPlayerState.PREPARING;
        }

        private boolean canSeekTo() {
            return playerState == AudioPlayerState.PREPARED || playerState ==
                    AudioPlayerState.PLAYING || playerState == AudioPlayerState.PAUSED;
        }

        private boolean canPause() {
            return playerState == AudioPlayerState.PLAYING || playerState == AudioPlayerState.PAUSED;
        }


        @Override
        public int getDuration() {
            return canGetDuration() ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            // True from PREPARING through PLAYING, so a track still loading counts as playing;
            // PAUSED and STOPPED do not.
            return playerState.compareTo(AudioPlayerState.PREPARING) >= 0 &&
                    playerState.compareTo(AudioPlayerState.PAUSED) < 0;
        }

        @Override
        public void play() {
            AudioController.this.play(this);
        }

        @Override
        public void pause() {
            AudioController.this.pause();
        }

        @Override
        public void stop() {
            AudioController.this.stop();
        }

    }

    private enum AudioPlayerState {
        NOT_INITIALIZED, INITIALIZED, PREPARING, PREPARED, PLAYING, PAUSED, STOPPED
    }
}
