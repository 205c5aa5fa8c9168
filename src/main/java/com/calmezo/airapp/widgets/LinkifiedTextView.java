/*
 * A TextView that finds the clickable span under a touch itself and runs it when the finger is
 * lifted; every other touch goes to the normal TextView handling.
 */
package com.calmezo.airapp.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose clickable spans react to taps by themselves. A touch that lands on no clickable
 * span is left to the TextView, which does not take it, so a list row still gets its own click.
 * LinkMovementMethod is not used because it would take every touch of the view.
 */
public class LinkifiedTextView extends TextView {

    public LinkifiedTextView(Context context) {
        super(context);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        CharSequence text = getText();
        Layout layout = getLayout();

        // Only down and up are examined, and only for spanned text that has been laid out; moves,
        // cancels and plain text go straight to TextView.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                && text instanceof Spanned && layout != null) {
            // Touch point in text coordinates, then the character under it
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            // Padding is subtracted and scroll added to get a position inside the layout. For
            // example, a touch at x 40 with a left total padding of 16 and no scroll is at 24 in
            // the text.
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            // Points above the first line or below the last snap to that line.
            int line = layout.getLineForVertical(y);

            // A touch beside the end of a line is on no character
            if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
                int offset = layout.getOffsetForHorizontal(line, x);
                // A zero-length range at the offset returns the clickable spans whose range
                // includes that character.
                ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);

                if (links.length > 0) {
                    // The span takes the whole gesture and runs when the finger is lifted
                    if (action == MotionEvent.ACTION_UP) {
                        // If several spans overlap, only the first one returned is run.
                        links[0].onClick(this);
                    }
                    // Returning true on the down event as well keeps the matching up event coming
                    // to this view.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
