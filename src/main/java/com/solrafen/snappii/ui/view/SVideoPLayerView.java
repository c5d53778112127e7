/*
 * Shows a video control as an image with an icon drawn over it. setValue stores a copy of the
 * value tied to this control, then picks a not-found or a play icon and shows the thumbnail when
 * there is one. A click passes the video path to an installed player through a view intent.
 * createView builds the view from a VideoPlayer config entry.
 */
package com.solrafen.snappii.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

import org.apache.commons.lang3.StringUtils;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {
	/**
	 * Copies the control id and frame from the config entry and marks the view as not required, so
	 * a video control never blocks form validation.
	 */
	public static SVideoPLayerView createView(Context context, VideoPlayer audioPlayer) {
		SVideoPLayerView sAudioPlayerView = new SVideoPLayerView(context);
		sAudioPlayerView.setControlId(audioPlayer.getControlId());
		sAudioPlayerView.setFrame(audioPlayer.getFrame());
		sAudioPlayerView.setRequired(false);
		return sAudioPlayerView;
	}

	SVideoValue value;

	public SVideoPLayerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Raises the icon above the image in z-order so the play or not-found icon is not hidden
		// by the thumbnail.
		getIconView().bringToFront();
	}

	@Override
	public SVideoValue getValue() {
		return value;
	}

	@Override
	public void setValue(SVideoValue value) {
		// A null argument becomes a fresh empty SVideoValue, so after setValue the getValue call
		// never returns null. A non-null argument is cloned under this view's control id.
		this.value = value != null ? value.clone(getControlId()) : new SVideoValue();
		if (this.value.isEmpty()) {
			setIconResourceId(R.drawable.not_found_icon);
			hideImage();
		} else {
			setIconResourceId(R.drawable.play_icon);
			// Leaves any previous image in place when the value is non-empty but has no thumbnail.
			if (StringUtils.isNotEmpty(this.value.getThumbnail())) {
				showImage(this.value.getThumbnail(), false);
			}
		}
		super.setValue(value);
		showIcon();

	}

	@Override
	protected void onClickInternal(View v) {
		// Clicks do nothing until a non-empty value is set.
		if (value != null && !value.isEmpty()) {
			// The cast requires the view's context to be a TabBottomAppActivity; any other context
			// throws ClassCastException on click.
			TabBottomAppActivity activity = (TabBottomAppActivity) getContext();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The path is parsed as a URI with a video wildcard type, so any app that handles
			// video can answer.
			intent.setDataAndType(Uri.parse(value.getPath()), "video/*");
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
