// Stand-in for ColorPickerView's AlphaPatternDrawable: a white and grey checker pattern that shows through transparent colours.
package afzkl.development.colorpickerview.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {

	private final int rectangleSize;
	private final Paint white = new Paint();
	private final Paint grey = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		this.rectangleSize = Math.max(1, rectangleSize);
		white.setColor(0xFFFFFFFF);
		grey.setColor(0xFFCBCBCB);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		for (int top = bounds.top, row = 0; top < bounds.bottom; top += rectangleSize, row++) {
			for (int left = bounds.left, column = 0; left < bounds.right; left += rectangleSize, column++) {
				canvas.drawRect(left, top, Math.min(left + rectangleSize, bounds.right), Math.min(top + rectangleSize, bounds.bottom),
						(row + column) % 2 == 0 ? white : grey);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		white.setAlpha(alpha);
		grey.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		white.setColorFilter(colorFilter);
		grey.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
