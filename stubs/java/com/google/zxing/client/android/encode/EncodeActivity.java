// Stand-in for the ZXing Barcode Scanner EncodeActivity: shows ENCODE_DATA as a code image made with zxing core.
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class EncodeActivity extends Activity {

	private static final int SIZE = 512;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ENCODE_TYPE, which the Barcode Scanner app reads to format contacts, phone numbers and
		// the like, is ignored here: ENCODE_DATA is encoded as given.
		String data = getIntent().getStringExtra("ENCODE_DATA");
		String format = getIntent().getStringExtra("ENCODE_FORMAT");
		if (data == null) {
			finish();
			return;
		}
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(data, format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format), SIZE, SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(bitmap);
			setContentView(imageView);
		} catch (WriterException e) {
			finish();
		} catch (IllegalArgumentException e) {
			finish();
		}
	}
}
