/*
 * Audio input field that records through the SoundRecorder activity and keeps the result as an
 * SAudioValue whose icon shows whether audio is present. Tapping an empty field starts recording;
 * tapping a filled one offers play, record again or clear. startRecord gets a request code from
 * ActivityResultBus tied to this control id, and the result comes back through onActivityResult,
 * which moves the recording into app storage and sets the value. Values pass through
 * clone(getControlId()) on both get and set.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.soundrecorder.SoundRecorder;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {

	private SAudioValue value;

	private static final String TAG = SAudioInputView.class.getSimpleName();

	/**
	 * These indices must match the order of the choices array in onClickInternal.
	 */
	private static final int PLAY_ITEM_INDEX = 0;
	private static final int RECORD_ITEM_INDEX = 1;
	private static final int CLEAR_ITEM_INDEX = 2;

    AudioInput audioInput;

    /**
     * audioInput has to be set before any click, because startRecord reads its max duration and
     * record quality.
     */
    public static SAudioInputView createView(Context context, AudioInput audioInput) {
        SAudioInputView audioView = new SAudioInputView(context);
        audioView.setControlId(audioInput.getControlId());
        audioView.setFrame(audioInput.getFrame());
        audioView.audioInput = audioInput;
        audioView.setRequired(audioInput.isRequired());
        return audioView;
    }

    public SAudioInputView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnClickListener(this);
		setIconResourceId(R.drawable.microphone_icon);
	}


	@Override
	public SAudioValue getValue() {
		return value != null ? value.clone(getControlId()) : null;
	}

	@Override
	public void setValue(SAudioValue value) {
		// An empty value shows the microphone icon and any other value shows the play icon; the
		// listener is told of the change only when it wants to receive it.
		this.value = value.clone(getControlId());
		if (this.value.isEmpty()) {
			setIconResourceId(R.drawable.microphone_icon);
		} else {
			setIconResourceId(R.drawable.play_icon);
		}
		super.setValue(this.value);
		if (getSViewListener().wantReceive()) {
			getSViewListener().onValueChanged(this);
		}
	}


	@Override
    public boolean onActivityResult(SBundle result) {
		// Results for other controls are ignored, and false is returned in every case. The
		// recorded file is renamed into storage as an m4a under "audio"; if the rename fails or
		// storage throws IOException, an error toast is shown and the current value is kept.
		if (getControlId().equals(result.getControlId())) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				SAudioValue value = new SAudioValue(getControlId());
				value.setEmpty(true);
				boolean success = false;
				Cursor c = null;
				try {
					Uri audiouri = result.getData().getData();
					String src = audiouri.getPath();
					File mRecordFile = new File(src);
					File audio = SnappiiApplication.getInstance().getFileManager().fileToStorage("audio", getControlId(), "m4a");
					success = mRecordFile.renameTo(audio);
					if (success) {
						value.setPath(audio.getAbsolutePath());
						value.setEmpty(false);
					}
				} catch (IOException e) {
					Log.e(TAG, "on saving audio", e);
				} finally {
					if (c != null) {
						c.close();
					}
				}
				if (!success) {
					Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
				} else {
					setValue(value);
                    notifyUserInputListener();
				}
			}
		}
		return false;
	}

	@Override
	protected void onClickInternal(View v) {
		// A missing or empty value has nothing to play or clear, so it goes straight to recording.
		if (value == null || value.isEmpty()) {
			startRecord();
		} else {
			String[] choices = new String[]{Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear")};
			DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialogInterface, int id) {
					switch (id) {
						case PLAY_ITEM_INDEX: {
							startPlaying();
							break;
						}
						case RECORD_ITEM_INDEX: {
							startRecord();
							break;
						}
						case CLEAR_ITEM_INDEX: {
							clear();
							break;
						}
					}
				}
			};
			// Cancel only closes the dialog and leaves the value untouched.
			new AlertDialog.Builder(getContext()).setItems(choices, actionListener).setCancelable(true).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			}).create().show();
		}
	}

	private void clear() {
		// A fresh empty value goes through setValue, so the icon returns to the microphone and
		// listeners see the change.
		SAudioValue value = new SAudioValue(getControlId());
		value.setEmpty(true);
		setValue(value);
	}

	private void startPlaying() {
        // The cast requires the view to live in a TabBottomAppActivity.
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = Uri.parse("file://" + value.getPath());
        }
		intent.setDataAndType(uri, "audio/*");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), "No audio players", Toast.LENGTH_SHORT).show();
		}
	}

	private void startRecord() {
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        SBundle sBundle = new SBundle(getControlId());
        Intent intent = new Intent(getContext(), SoundRecorder.class);
        SnappiiApplication.getInstance();
        // The duration limit is sent only when positive, and the quality is sent as its enum
        // ordinal, so the recorder must read it with the same enum order.
        if (audioInput.getMaxDuration() > 0) {
            intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, audioInput.getMaxDuration());
        }
        // recording quality for the audio control
        intent.putExtra("com.solrafen.snappii.soundrecorder.SoundRecorder.EXTRA_QUALITY", audioInput.getRecordQuality().ordinal());
        // The request code is tied to this control's SBundle so the bus can route the result back
        // to onActivityResult with this control id.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        activity.startActivityForResult(intent, requestCode);
	}
}
