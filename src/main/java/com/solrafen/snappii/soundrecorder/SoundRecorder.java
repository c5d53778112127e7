/*
 * Builds its screen in code: a timer label, a record button that toggles between start and stop,
 * and a cancel button. The recorder field is non-null from start until stop or discard, and the
 * button, the duration limit and onDestroy all branch on it. A successful stop returns RESULT_OK
 * with the file Uri; any failure deletes the file and finishes as cancelled.
 */
package com.solrafen.snappii.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.util.Locale;

/**
 * Records audio from the microphone into an m4a file and returns the file Uri as the result data.
 * EXTRA_QUALITY takes a RecordQuality ordinal; MediaStore.EXTRA_DURATION_LIMIT (seconds) stops the
 * recording by itself.
 */
public class SoundRecorder extends Activity implements MediaRecorder.OnInfoListener {

	public static final String EXTRA_QUALITY = "com.solrafen.snappii.soundrecorder.SoundRecorder.EXTRA_QUALITY";
	private static final String TAG = SoundRecorder.class.getSimpleName();

	private MediaRecorder recorder;
	private File recordFile;
	private long startTime;
	private TextView timeView;
	private Button recordButton;
	private final Handler handler = new Handler();
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			// Elapsed time is recomputed from startTime on each tick rather than counted, so late
			// ticks do not drift; for example, 75 seconds shows 01:15.
			long seconds = (System.currentTimeMillis() - startTime) / 1000;
			timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		timeView = new TextView(this);
		timeView.setTextSize(32);
		timeView.setText("00:00");
		layout.addView(timeView);
		recordButton = new Button(this);
		recordButton.setText(Utils.getLocalString("recordButton", "Record"));
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		layout.addView(recordButton);
		Button cancelButton = new Button(this);
		cancelButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancelButton);
		setContentView(layout);
	}

	private void startRecording() {
		// Any value other than the HIGH ordinal, including a missing extra, records at low
		// quality.
		boolean high = getIntent().getIntExtra(EXTRA_QUALITY, RecordQuality.LOW.ordinal()) == RecordQuality.HIGH.ordinal();
		int limit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
		// The name uses the current milliseconds, so each recording gets a new file in the app's
		// storage directory.
		recordFile = new File(SnappiiApplication.getInstance().getFileManager().getFileStorageDir(), "recording-" + System.currentTimeMillis() + ".m4a");
		recorder = new MediaRecorder();
		try {
			// The setters follow the order MediaRecorder requires: source, then format, then
			// encoder and its settings, then output file, all before prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// High quality is 44.1 kHz at 128 kbit/s; low quality is 16 kHz at 32 kbit/s.
			recorder.setAudioSamplingRate(high ? 44100 : 16000);
			recorder.setAudioEncodingBitRate(high ? 128000 : 32000);
			if (limit > 0) {
				// The limit arrives in seconds and MediaRecorder takes milliseconds, so 30 becomes
				// 30000. A limit of 0 or less records with no limit.
				recorder.setMaxDuration(limit * 1000);
			}
			recorder.setOnInfoListener(this);
			recorder.setOutputFile(recordFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "on start recording", e);
			Toast.makeText(this, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
			discard();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The clock starts only after start has succeeded.
		startTime = System.currentTimeMillis();
		handler.post(ticker);
		recordButton.setText(Utils.getLocalString("stopButton", "Stop"));
	}

	/**
	 * Returns the recorded file. A recording too short to hold any audio is dropped as cancelled.
	 */
	private void stopRecording() {
		handler.removeCallbacks(ticker);
		try {
			// If stop throws, release is skipped here; discard in the catch then releases the
			// recorder and deletes the file.
			recorder.stop();
			recorder.release();
			recorder = null;
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(recordFile)));
		} catch (RuntimeException e) {
			Log.e(TAG, "on stop recording", e);
			discard();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private void discard() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		// A failed delete is only logged, because the result is already cancelled.
		if (recordFile != null && recordFile.exists() && !recordFile.delete()) {
			Log.w(TAG, "cannot delete " + recordFile);
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			// Reaching the limit takes the same path as pressing Stop, so the file is returned
			// with RESULT_OK.
			stopRecording();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(ticker);
		// Leaving while still recording drops the unfinished file.
		if (recorder != null) {
			discard();
		}
		super.onDestroy();
	}
}
