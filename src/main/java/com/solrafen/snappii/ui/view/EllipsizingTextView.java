/*
 * Keeps the caller's text apart from the shortened text it shows. It marks itself stale on every
 * change of text, line limit or size, and does the shortening lazily in onDraw, once the view has
 * a width to break lines against.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * A TextView that ends with "..." when its text needs more than maxLines lines (a plain TextView
 * only ellipsizes a single line reliably).
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";
    private int maxLines = Integer.MAX_VALUE;
    /**
     * The text as last set by a caller, while the view may show a shortened copy of it.
     */
    private CharSequence fullText = "";
    /**
     * True while ellipsize sets its own text, so onTextChanged doesn't take the shortened copy as
     * the new full text.
     */
    private boolean programmaticChange;
    private boolean stale = true;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        stale = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!programmaticChange) {
            fullText = text == null ? "" : text.toString();
            stale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stale = true;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (stale) {
            ellipsize();
        }
        super.onDraw(canvas);
    }

    private void ellipsize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout there is no width yet; the view stays stale, so the next draw tries again.
        if (width <= 0) {
            return;
        }
        String text = fullText.toString();
        if (maxLines != Integer.MAX_VALUE && createLayout(text, width).getLineCount() > maxLines) {
            Layout layout = createLayout(text, width);
            text = text.substring(0, layout.getLineEnd(maxLines - 1)).trim();
            while (text.length() > 0 && createLayout(text + ELLIPSIS, width).getLineCount() > maxLines) {
                text = text.substring(0, text.length() - 1);
            }
            text = text + ELLIPSIS;
        }
        if (!text.equals(getText().toString())) {
            programmaticChange = true;
            try {
                setText(text);
            } finally {
                programmaticChange = false;
            }
        }
        // Cleared last, so the redraw that setText causes doesn't shorten the text again.
        stale = false;
    }

    private Layout createLayout(String text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), false);
    }
}
