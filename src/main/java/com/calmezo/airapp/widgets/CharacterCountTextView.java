/*
 * Shows text cut to a line limit or a character limit, ending the cut text with a configured
 * suffix instead of the platform ellipsis. Any text change the view did not make itself is kept as
 * the full text and marks the view stale. The next onDraw rebuilds the shown text in layoutText,
 * which measures candidates with a StaticLayout using the view's current width, paint and line
 * spacing. The limits, the suffix, its style and a quote flag come from XML attributes read by the
 * constructors that take an AttributeSet. Truncation runs only outside the layout editor's edit
 * mode.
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

public class CharacterCountTextView extends LinkifiedTextView {

    // No initializer, which would run after the super constructor and drop the text it set
    private CharSequence fullText;
    /**
     * Holds the text last built by layoutText; each step makes a new builder rather than editing
     * the old one.
     */
    private SpannableStringBuilder textBuilder = null;
    /**
     * Line limit, where -1 means none; getMaxLines is overridden to return this field.
     */
    private int maxLines = -1;
    /**
     * Character limit from the maxCharacters attribute, where -1 means none.
     */
    private int maxCharacters = -1;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;
    private SpannableString ellipsisText;
    private boolean isEllipsized;
    /**
     * Set by text or line-limit changes so the next onDraw redoes the layout, and cleared once
     * layoutText has run.
     */
    private boolean isStale;
    /**
     * True while layoutText sets the cut text, so onTextChanged does not take that text as the new
     * full text.
     */
    private boolean programmaticChange;
    /**
     * Style resource for the suffix; only values above zero are applied.
     */
    private int ellipsisTextStyle = -1;
    /**
     * When true, a closing quote marker goes before the suffix on cut text.
     */
    private boolean preserveQuote = false;

    /**
     * Reads no attributes, so no limits or suffix are set through this constructor.
     */
    public CharacterCountTextView(Context context) {
        super(context);
    }

    public CharacterCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAttributes(context, attrs);
    }

    public CharacterCountTextView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        initializeAttributes(context, attrs);
    }

    /**
     * The value is stored as well as passed on, because getMaxLines reports this field and
     * layoutText reads it.
     */
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        isStale = true;
    }

    /**
     * The values are kept so that working layouts measure with the same spacing as the drawn text.
     */
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Skips the view's own setText from layoutText; otherwise the cut text would replace the
        // full text and mark the view stale again on every draw.
        if (!programmaticChange) {
            fullText = text;
            isStale = true;
        }
    }

    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Platform ellipsizing is cleared first, so only the suffix built here marks the cut.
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
     * Example with a three-line limit: the full text lays out in five lines, so it is cut at the
     * end of the third line and the suffix is added after a space. Whole words are then dropped
     * from the end until the text and suffix fit in three lines.
     */
    private void layoutText() {
        int workingMaxLines = getMaxLines();
        boolean ellipsized = false;
        CharSequence workingText = fullText;
        int lineCount;

        if (!isInEditMode()) {
            if (workingMaxLines != -1 || maxCharacters != -1) {
                textBuilder = new SpannableStringBuilder(workingText);
                // This layout holds only the full text, without the suffix, so its line count and
                // offsets refer to the full text.
                Layout layout = createWorkingLayout(textBuilder);
                boolean maxCharactersLonger = maxCharacters != -1 && workingText.length() > maxCharacters;

                // && binds tighter than ||, so truncation happens when the line limit is exceeded
                // or the text is longer than the character limit.
                if (workingMaxLines != -1 && layout.getLineCount() > workingMaxLines || maxCharactersLonger) {
                    if (maxCharactersLonger) {
                        // The lines before the one holding the offset are kept, and at least one
                        workingMaxLines = Math.max(1, layout.getLineForOffset(maxCharacters));
                    }
                    // getLineEnd of the last kept line, at index workingMaxLines - 1, is an offset
                    // into this layout, which holds only fullText, so the cut stays within it.
                    workingText = fullText.subSequence(0, layout.getLineEnd(workingMaxLines - 1));
                    textBuilder = new SpannableStringBuilder(workingText);
                    textBuilder.append(" ").append(ellipsisText);
                    lineCount = createWorkingLayout(textBuilder).getLineCount();
                    // Each pass drops the last space and everything after it, then measures again
                    // with the suffix; with no space left the loop stops and the text stays over
                    // the limit.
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
                    // Rebuilt after the loop so the quote marker is present even when the loop
                    // never ran.
                    textBuilder = new SpannableStringBuilder(workingText);
                    if (preserveQuote) {
                        textBuilder.append("...\"");
                    }
                    textBuilder.append(" ").append(ellipsisText);
                    ellipsized = true;
                }
            }
            // Text within the limits, or with no limit, is shown as it is
            if (!ellipsized) {
                textBuilder = new SpannableStringBuilder(workingText);
            }
            // setText runs only when the built text differs from what getText returns, and the
            // flag is reset in finally even if setText throws.
            if (!textBuilder.toString().equals(getText())) {
                programmaticChange = true;
                try {
                    setText(textBuilder, TextView.BufferType.SPANNABLE);
                } finally {
                    programmaticChange = false;
                }
            }
            isStale = false;
            if (ellipsized != isEllipsized) {
                isEllipsized = ellipsized;
            }
        }
    }

    /**
     * The width is the view width minus left and right padding, so line breaks match the drawn
     * area; extra font padding is off.
     */
    private Layout createWorkingLayout(CharSequence workingText) {
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    /**
     * Only a positive android maxLines is applied, through setMaxLines so the field is set as
     * well. Each custom attribute that is present is then read, and the suffix is styled last
     * because styling needs both the suffix text and its style id.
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
     * Spreads the style resource and a typeface loaded from the app's font asset over the whole
     * suffix, but only when a style id above zero was read.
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
