/*
 * Wraps a StaticLayout in a Drawable. The constructor prepares a TextPaint with the screen
 * density, a default size and the theme's text colour. setText lays the text out at exactly the
 * width it needs. draw paints that layout at the left edge of the bounds, centred vertically.
 * Alpha and colour filter go to the paint and ask for a redraw. setText must run before the
 * drawable is measured or drawn, because the layout is only created there.
 */
package com.calmezo.airapp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a (styled) text, for places that take only a drawable, such as the action
 * bar's up indicator. Spans in the text override the default size and colour of the paint. Its
 * intrinsic size is the size of the laid out text.
 */
public class TextDrawable extends Drawable {

    /**
     * Size used where no span sets one; it is in sp, so it follows the user's font scale.
     */
    private static final float DEFAULT_TEXT_SIZE_SP = 16;

    private TextPaint textPaint;
    private StaticLayout textLayout;

    public TextDrawable(Context context) {
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Lets spans that give sizes in dp scale them for this screen.
        textPaint.density = context.getResources().getDisplayMetrics().density;
        // At a scaled density of 2.0, 16sp becomes 32px.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, context.getResources().getDisplayMetrics()));

        // Default colour is the theme's primary text colour
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black is used if the theme has no primary text colour.
        textPaint.setColor(typedArray.getColor(0, Color.BLACK));
        // A TypedArray must be recycled once it has been read.
        typedArray.recycle();
    }

    public void setText(CharSequence text) {
        // One line as wide as the text needs
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
        // The width from getDesiredWidth fits the widest line, so text breaks only at its own
        // newlines. includePad false leaves out extra space above and below, so the height is that
        // of the lines alone.
        textLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Asks the host, through the drawable's callback, to redraw with the new text.
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Both intrinsic sizes come from the layout made by the last setText.
        return textLayout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return textLayout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // The text is centred vertically within the bounds given by the host
        canvas.save();
        // The offset uses integer division. For bounds 48px high and text 32px high, the text
        // starts 8px below the top.
        canvas.translate(getBounds().left, getBounds().top + (getBounds().height() - textLayout.getHeight()) / 2);
        textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the glyphs are painted and the rest of the bounds stays see-through, hence
        // TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }
}
