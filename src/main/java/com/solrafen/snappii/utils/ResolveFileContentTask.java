package com.solrafen.snappii.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Copies picked content into app storage off the UI thread; the result is the local path, or null
 * when the content cannot be read.
 */
public class ResolveFileContentTask extends AsyncTask<Uri, Void, String> {
	private static final String CONTENT_DIRECTORY = "picked_content";

	private final Context context;

	public ResolveFileContentTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(Uri... uris) {
		File file = IOUtils.resolveContent(context, CONTENT_DIRECTORY, "", uris[0]);
		return file != null ? file.getAbsolutePath() : null;
	}
}
