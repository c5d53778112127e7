// Stand-in for ColorPickerView's ColorPickerDialog: an AlertDialog with alpha, red, green and blue sliders over a colour preview.
package afzkl.development.colorpickerview.dialog;

import afzkl.development.colorpickerview.drawable.AlphaPatternDrawable;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private final SeekBar[] bars = new SeekBar[4];
	private final View[] rows = new View[4];
	private final View preview;
	private int color;

	/**
	 * Unlike the library's dialog, which picks through a hue bar and a saturation-value square,
	 * this one builds four 0 to 255 channel sliders over one preview strip.
	 */
	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		color = initialColor;
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		preview = new View(context);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));
		String[] labels = {"A", "R", "G", "B"};
		int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < bars.length; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(labels[i]);
			label.setMinWidth((int) (24 * density));
			row.addView(label);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			bars[i].setOnSeekBarChangeListener(this);
			row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
			rows[i] = row;
		}
		rows[0].setVisibility(View.GONE);
		setView(layout);
		updatePreview();
	}

	/**
	 * A hidden alpha slider makes the colour fully opaque.
	 */
	public void setAlphaSliderVisible(boolean visible) {
		rows[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			bars[0].setProgress(255);
		}
	}

	public int getColor() {
		return color;
	}

	private void updatePreview() {
		AlphaPatternDrawable pattern = new AlphaPatternDrawable((int) (5 * getContext().getResources().getDisplayMetrics().density));
		preview.setBackground(new LayerDrawable(new Drawable[]{pattern, new ColorDrawable(color)}));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
		updatePreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
