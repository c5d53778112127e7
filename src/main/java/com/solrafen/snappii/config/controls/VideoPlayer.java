package com.solrafen.snappii.config.controls;

/**
 * Plays a video from mediaUrl, or from mediaFieldId of a data source item; the thumbnail works the
 * same way. Field ids are stored without angle brackets.
 */
public class VideoPlayer extends SnappiiButton {
	private String mediaUrl;
	private String mediaFieldId;
	private String thumbnailUrl;
	private String thumbnailFieldId;

	public VideoPlayer(SnappiiButton button) {
		super(button);
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getMediaFieldId() {
		return mediaFieldId;
	}

	public void setMediaFieldId(String mediaFieldId) {
		this.mediaFieldId = mediaFieldId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getThumbnailFieldId() {
		return thumbnailFieldId;
	}

	public void setThumbnailFieldId(String thumbnailFieldId) {
		this.thumbnailFieldId = thumbnailFieldId;
	}
}
