/*
 * Shows text cut to a line limit or a character limit, ending the cut text with a configured
 * suffix in place of platform ellipsizing. Any text change the view did not make itself is kept as
 * the full text and marks the view stale. The next onDraw runs layoutText, which lays out the full
 * text plus the suffix in a StaticLayout sized like the view and trims words until it fits. The
 * limits, the suffix, its style and a quote flag are read from XML attributes by the constructors
 * that take an AttributeSet.
 */
package com.calmezo.airapp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calmezo.airapp.R;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class EllipsisTextView extends TextView {

    // No initializer, which would run after the super constructor and drop the text it set
    private CharSequence fullText;
    /**
     * Holds the text last built by layoutText; every step creates a fresh builder.
     */
    private SpannableStringBuilder textBuilder = null;
    /**
     * Line limit, where -1 means none; the overridden getMaxLines returns it.
     */
    private int maxLines = -1;
    /**
     * Character limit from the maxCharacters attribute, where -1 means none.
     */
    private int maxCharacters = -1;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private SpannableString ellipsisText;
    /**
     * Records whether the text shown after the last layout pass carries the suffix.
     */
    private boolean isEllipsized;
    /**
     * Set by text or line-limit changes and cleared after layoutText runs in onDraw.
     */
    private boolean isStale;
    /**
     * Guards the setText inside layoutText so onTextChanged keeps the untruncated text.
     */
    private boolean programmaticChange;
    /**
     * Resource id for the suffix appearance; values of zero or below leave the suffix unstyled.
     */
    private int ellipsisTextStyle = -1;
    /**
     * Adds a closing quote marker before the suffix whenever the text is cut.
     */
    private boolean preserveQuote = false;

    /**
     * Reads no attributes, so the view starts with no limits and no suffix.
     */
    public EllipsisTextView(Context context) {
        super(context);
    }

    public EllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(context, attrs);
    }

    public EllipsisTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initializeAttributes(context, attrs);
    }

    /**
     * Stored locally as well, since getMaxLines returns this field and not the platform value.
     */
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        isStale = true;
    }

    /**
     * Stored so working layouts break lines with the same spacing that is drawn.
     */
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Text set by layoutText itself is ignored here; otherwise the cut text would become the
        // full text and every draw would cut it again.
        if (!programmaticChange) {
            fullText = text;
            isStale = true;
        }
    }

    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Clears platform ellipsizing so it cannot add its own ellipsis on top of the suffix.
            super.setEllipsize(null);
            layoutText();
        }
        super.onDraw(canvas);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Builds the shown text from fullText on each stale draw, then sets it only if it changed.
     */
    private void layoutText() {
        int workingMaxLines = getMaxLines();
        boolean ellipsized = false;
        CharSequence workingText = fullText;
        int lineCount;
        // Based on raw length: with a limit of 100, a 120-character text is over it however few
        // lines it takes.
        boolean maxCharactersLonger = maxCharacters != -1 && workingText.length() > maxCharacters;

        if (workingMaxLines != -1 || maxCharacters != -1) {
            textBuilder = new SpannableStringBuilder(workingText);
            textBuilder.append(" ").append(ellipsisText);
            // The first layout already holds a space and the suffix, so text that fits alone but
            // not with the suffix counts as over the line limit.
            Layout layout = createWorkingLayout(textBuilder);

            // && binds tighter than ||, so either an exceeded line limit or an exceeded character
            // limit leads to truncation.
            if (workingMaxLines != -1 && layout.getLineCount() > workingMaxLines || maxCharactersLonger) {
                if (maxCharactersLonger) {
                    // The zero-based line containing the offset is used as a count, keeping only
                    // earlier lines. Example: offset 100 on line index 2 keeps two lines. An
                    // offset on the first line keeps that line.
                    workingMaxLines = Math.max(1, layout.getLineForOffset(maxCharacters));
                }
                // The layout holds the suffix too, so its line may end past the text
                workingText = fullText.subSequence(0,
                        Math.min(fullText.length(), layout.getLineEnd(workingMaxLines - 1)));
                textBuilder = new SpannableStringBuilder(workingText);
                textBuilder.append(" ").append(ellipsisText);
                lineCount = createWorkingLayout(textBuilder).getLineCount();
                // Each pass cuts at the last space and measures again with the suffix; with no
                // space left the loop stops and the text may stay over the limit.
                while (lineCount > workingMaxLines) {
                    int lastSpace = TextUtils.lastIndexOf(workingText, ' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.subSequence(0, lastSpace);
                    textBuilder = new SpannableStringBuilder(workingText);
                    if (preserveQuote) {
                        textBuilder.append("...\"");
                    }
                    textBuilder.append(" ").append(ellipsisText);
                    lineCount = createWorkingLayout(textBuilder).getLineCount();
                }
                // Rebuilt after the loop so the quote marker is added even when no trimming was
                // needed.
                textBuilder = new SpannableStringBuilder(workingText);
                if (preserveQuote) {
                    textBuilder.append("...\"");
                }
                textBuilder.append(" ").append(ellipsisText);
                ellipsized = true;
            }
        }
        // Text within the limits, or with no limit, is shown as it is, without the suffix
        if (!ellipsized) {
            textBuilder = new SpannableStringBuilder(workingText);
        }
        // setText runs only when the built text differs from what getText returns, and the guard
        // flag is reset in finally even if setText throws.
        if (!textBuilder.toString().equals(getText())) {
            programmaticChange = true;
            try {
                setText(textBuilder, BufferType.SPANNABLE);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
        }
    }

    /**
     * Lays text out at the view width minus horizontal padding, with the view's paint and spacing
     * and extra font padding off, so line counts match what is drawn.
     */
    private Layout createWorkingLayout(CharSequence workingText) {
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    /**
     * A positive android maxLines is applied through setMaxLines so the field is set too. Each
     * custom attribute that is present is then read, and styling comes last because it needs both
     * the suffix text and its style id.
     */
    private void initializeAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.maxLines });
        int attributeMaxLines = typedArray.getInt(0, -1);
        if (attributeMaxLines > 0) {
            setMaxLines(attributeMaxLines);
        }
        typedArray.recycle();

        // Initialize attributes specific to EllipsisTextView
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.EllipsisTextView);
        int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.EllipsisTextView_ellipsisText:
                    ellipsisText = new SpannableString(typedArray.getString(attr));
                    break;
                case R.styleable.EllipsisTextView_ellipsisTextStyle:
                    ellipsisTextStyle = typedArray.getResourceId(attr, -1);
                    break;
                case R.styleable.EllipsisTextView_preserveQuote:
                    preserveQuote = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.EllipsisTextView_maxCharacters:
                    maxCharacters = typedArray.getInteger(attr, -1);
                    break;
            }
        }
        typedArray.recycle();

        styleEllipsisText();
    }

    /**
     * Spreads the style resource and a typeface from the app's font asset across the whole suffix,
     * only when a style id above zero was read.
     */
    private void styleEllipsisText() {
        if (this.ellipsisTextStyle > 0) {
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(
                    getContext(), this.ellipsisTextStyle);
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                    TypefaceUtils.load(getContext().getAssets(),
                            "fonts/proxima_nova_webfont.ttf"));
            this.ellipsisText.setSpan(typefaceSpan, 0,
                    this.ellipsisText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.ellipsisText.setSpan(textAppearanceSpan, 0,
                    this.ellipsisText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
