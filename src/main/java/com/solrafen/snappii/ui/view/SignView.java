/*
 * Signature pad: touch strokes collect in a Path and are committed to an offscreen ARGB bitmap
 * when the finger lifts, while onDraw paints that bitmap plus the stroke in progress. The bitmap
 * and its canvas are created lazily in the first onDraw at the view's size then. Touches are
 * ignored until that draw, and setBitmap, clearAll and getBitmap need it to have happened.
 * clearCurrent either redraws the initial image or drops the bitmap so the next draw makes a
 * fresh, cleared one.
 */
package com.solrafen.snappii.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.utils.ViewUtils;

@SuppressLint("DrawAllocation")
public class SignView extends View {

    private static final int DEFAULT_BRUSH_COLOR = Color.BLACK;
    private static final int DEFAULT_STROKE_WIDTH = 10;

    private static final String TAG = "SignView";

    private Path drawPath;
    private Paint drawPaint, canvasPaint;
    private Bitmap bmp;
    private Bitmap initialBitmap;
    private Canvas canvasBmp;
    /**
     * Chooses how clearAll wipes the bitmap: clear to transparent, or fill with white. Set it
     * before the first draw for the initial background to follow it.
     */
    private boolean isTransparentBackground = false;

    public SignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public SignView(Context context) {
        super(context);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
        init();
    }

    public void init() {
        drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        drawPaint.setColor(DEFAULT_BRUSH_COLOR);
        canvasPaint = new Paint(Paint.DITHER_FLAG);

        drawPath = new Path();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the bitmap exists leaves the gesture unconsumed.
        if (canvasBmp == null) return false;
        ViewUtils.processInnerScroll(this, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(event.getX(), event.getY());
                //drawing line to draw dot
                drawPath.lineTo(event.getX() + 1, event.getY() + 1);
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Strokes are baked into the bitmap only on finger lift; until then onDraw paints
                // the path separately.
                canvasBmp.drawPath(drawPath, drawPaint);
                drawPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bmp != null) {
            canvas.drawBitmap(bmp, 0, 0, null);
        } else {
            Log.d(TAG, "Sign view layout start");
            // Sized from the current width and height; later size changes do not resize it unless
            // clearCurrent drops it.
            bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvasBmp = new Canvas(bmp);

            canvasBmp.drawColor(Color.TRANSPARENT);
            clearAll();
            Log.d(TAG, "Sign view layout finish");
        }
        // Drawn after the bitmap so the unfinished stroke shows on top.
        canvas.drawPath(drawPath, drawPaint);
    }

    public Bitmap getBitmap() {
        // Returns an immutable bitmap made from the current drawing, for callers that save the
        // signature.
        Bitmap bmpCopy = Bitmap.createBitmap(bmp);
        return bmpCopy;
    }

    public void setStrokeWidth(float width) {
        drawPaint.setStrokeWidth(width);
    }

    public float getStrokeWidth() {
        return drawPaint.getStrokeWidth();
    }

    public void setColor(int color) {
        drawPaint.setColor(color);
    }

    public int getColor() {
        return drawPaint.getColor();
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);

            // The whole source image is scaled to fill the drawing bitmap, stretching if aspect
            // ratios differ, and is painted over what is already drawn; it is remembered for
            // clearCurrent.
            canvasBmp.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), paint);
            initialBitmap = bitmap;
            invalidate();
        } else {
            // Null only forgets the initial image; the current drawing stays.
            initialBitmap = null;
        }
    }

    public void clearAll() {
        if (isTransparentBackground) {
            canvasBmp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            Paint paint = new Paint();
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            canvasBmp.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
        }
        drawPath.reset();
        invalidate();
    }

    /**
     * Without an initial image the bitmap is recycled and nulled, so the next onDraw rebuilds and
     * clears it; with one, the image is painted again over the current content.
     */
    public void clearCurrent() {
        if (initialBitmap == null) {
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            requestLayout();
            invalidate();
        } else {
            setBitmap(initialBitmap);
        }
    }

    public void setTransparentBackground(boolean isTransparentBackground) {
        this.isTransparentBackground = isTransparentBackground;
    }
}
