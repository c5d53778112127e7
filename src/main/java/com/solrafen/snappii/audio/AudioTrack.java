package com.solrafen.snappii.audio;

/**
 * A track to play: its location and the id that tells players apart.
 */
public class AudioTrack {

	private final String url;
	private final String id;

	public AudioTrack(String url, String id) {
		this.url = url;
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}
}
