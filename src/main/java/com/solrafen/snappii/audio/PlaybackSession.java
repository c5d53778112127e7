/*
 * Base for a handle on one audio track, with the controller's subclass supplying the actions. It
 * holds at most one listener, weakly. Its package-private notify methods forward controller events
 * to that listener; destroy sends onDestroy and then drops it.
 */
package com.solrafen.snappii.audio;

import java.lang.ref.WeakReference;

public abstract class PlaybackSession {

    private AudioTrack track;
    /**
     * Held weakly, so a bound listener such as a view can be collected; hasListener then returns
     * false and events are dropped.
     */
    private WeakReference<PlaybackSessionListener> playbackListener;

    public PlaybackSession(AudioTrack track) {
        this.track = track;
    }

    public AudioTrack getTrack() {
        return track;
    }

    public void bindListener(PlaybackSessionListener listener) {
        playbackListener = new WeakReference<>(listener);
    }

    public void unbindListener() {
        playbackListener = null;
    }

    private boolean hasListener() {
        return playbackListener != null && playbackListener.get() != null && !playbackListener.isEnqueued();
    }

    abstract public void play();

    abstract public void pause();

    abstract public void stop();

    abstract public void seekTo(int time);

    abstract public int getCurrentPosition();

    abstract public int getDuration();

    abstract public boolean isPlaying();

    void destroy() {
        if (hasListener()) {
            playbackListener.get().onDestroy();
        }
        unbindListener();
    }

    void notifyStop() {
        if (hasListener())
            playbackListener.get().onStop();
    }

    void notifyPlay() {
        if (hasListener())
            playbackListener.get().onPlay();
    }

    void notifyPaused() {
        if (hasListener())
            playbackListener.get().onPause();
    }

    void notifyError() {
        if (hasListener())
            playbackListener.get().onError();
    }

}
