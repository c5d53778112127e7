package com.solrafen.snappii.audio;

/**
 * Listener of current playing session.
 */
public interface PlaybackSessionListener {

    /**
     * Fired when session is about to to be destroyed.
     */
    void onDestroy();

    /**
     * Fired when playback started.
     */
    void onPlay();

    /**
     * Fired when playback suspended.
     */
    void onPause();

    /**
     * Fired when playback stopped.
     */
    void onStop();

    /**
     * Fired after the controller has reset the player because of a playback error.
     */
    void onError();
}
