// Stand-in for the ZXing Barcode Scanner CaptureActivity: scanning is the device's part, so it answers with a SCAN_RESULT given in its own intent, or cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String text = request.getStringExtra("SCAN_RESULT");
		if (text != null) {
			Intent result = new Intent("com.google.zxing.client.android.SCAN");
			result.putExtra("SCAN_RESULT", text);
			result.putExtra("SCAN_RESULT_FORMAT", request.getStringExtra("SCAN_RESULT_FORMAT"));
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
