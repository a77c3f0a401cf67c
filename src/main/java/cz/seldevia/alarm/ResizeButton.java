package cz.seldevia.alarm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A {@link android.widget.Button} that automatically shrinks its text to fit the constraints of the control
 */
public class ResizeButton extends Button {

    private OnResizeListener resizeListener;
    private boolean needsResize = false;
    /**
     * 0 means no maximum. In that case resizeText starts from originalTextSize.
     */
    private float maxTextSize = 0;
    /**
     * This is the lower bound in pixels for the shrink loop.
     */
    private float minTextSize = 20;
    private float lineSpacingMult = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean addEllipsis = true;
    /**
     * This is the size each resize starts from. Every setTextSize call overwrites it; resizeText
     * applies its fitted size through super, so that it stays.
     */
    private float originalTextSize;

    public ResizeButton(Context context) {
        this(context, null);
    }

    public ResizeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        originalTextSize = getTextSize();
        resetDrawableLevels();
    }

    /**
     * Set the level of any ScaleDrawable compound drawables so they are drawn
     */
    private void resetDrawableLevels() {
        // A ScaleDrawable at level 0 draws nothing, so level 1 is needed for the icon to appear.
        Drawable[] drawables = this.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null && drawable instanceof ScaleDrawable) {
                drawable.setLevel(1);
            }
        }
        // Re-applying the drawables refreshes the layout with the new levels.
        this.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Get the minimum text size for this text view
     *
     * @return minimum size for the text, in pixels
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Set the minimum text size for this text view
     *
     * @param minTextSize size to set, in pixels
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return whether to add an ellipsis to this text view if the text reaches the
     * end of the measurable space and still won't fit.
     *
     * @return add ellipsis
     */
    public boolean getAddEllipsis() {
        return addEllipsis;
    }

    /**
     * Set whether to add an ellipsis if the text won't fit.
     *
     * @param addEllipsis true to put an ellipsis on the string
     */
    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        // A zero or negative original size is skipped. resizeText also returns early when it is 0.
        if (originalTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            maxTextSize = originalTextSize;
        }
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param width  width to resize
     * @param height height to resize
     */
    public void resizeText(int width, int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || originalTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();
        // Store the current text size
        float oldTextSize = textPaint.getTextSize();

        // If there is a max text size set, use the lesser of that and the default text size
        float targetTextSize = maxTextSize > 0 ? Math.min(originalTextSize, maxTextSize) : originalTextSize;
        // Get the required text height
        int textHeight = measureTextHeight(text, textPaint, width, targetTextSize);

        // Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
        while (((textHeight > height) && (targetTextSize > minTextSize))) {
            // Shrinks in 2-pixel steps, stopping exactly at minTextSize. For example, 40 down to
            // 20 takes at most 10 measurements.
            targetTextSize = Math.max(targetTextSize - 2, minTextSize);
            textHeight = measureTextHeight(text, textPaint, width, targetTextSize);
        }

        // If we had reached our minimum text size and still don't fit, append an ellipsis
        if (addEllipsis && (targetTextSize == minTextSize) && (textHeight > height)) {
            // Draw using a StaticLayout
            textPaint.setTextSize(targetTextSize);
            TextPaint paint = new TextPaint(textPaint);
            // The last argument is false, so this layout excludes font padding, unlike
            // measureTextHeight.
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingExtra, false);

            // Check that we have a least one line of rendered text
            if (layout.getLineCount() > 0) {
                // Since the line at the specific vertical position would be cut off,
                // we must trim up to the previous line
                int lastLine = layout.getLineForVertical(height) - 1;
                // If the text would not even fit on a single line, clear it
                if (lastLine < 0) {
                    setText("");
                } else {
                    // Get the end of the line at the last line we can see
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = textPaint.measureText("...");

                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        // Shortens the last visible line one character at a time until it plus
                        // "..." fits the width.
                        lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }

        // Apply the new text size and the tracked line spacing
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMult);

        // Notify the listener if registered
        if (resizeListener != null) {
            resizeListener.onResize(this, oldTextSize, targetTextSize);
        }

        // Reset force resize flag
        needsResize = false;
    }

    /**
     * Sets the text size of a clone of the view's {@link TextPaint} object
     * and uses a {@link StaticLayout} instance to measure the height of the text.
     *
     * @return the height of the text when placed in a view
     * with the specified width
     * and when the text has the specified size.
     */
    private int measureTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        // Update the text paint object
        TextPaint textPaintCopy = new TextPaint(paint);
        // A copy is measured so that the live paint's size stays as it is.
        textPaintCopy.setTextSize(textSize);
        // Draw using a static layout
        StaticLayout layout = new StaticLayout(source, textPaintCopy, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingExtra, true);

        return layout.getHeight();
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Sets the maximum text size for this text view
     * @param maxTextSize max text size to set, in pixels
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // The result is stored in pixels whatever unit was passed in.
        originalTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        originalTextSize = getTextSize();
    }

    /**
     * Set the scale of the text lines for easier measurement
     *
     * @param add  amount to add
     * @param mult amount multiplier
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Update our internal tracking of these values
        lineSpacingMult = mult;
        // These values are tracked so that the StaticLayout measurements use the same spacing as
        // the view.
        lineSpacingExtra = add;
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // Icons set by resource ID are leveled again, or a ScaleDrawable icon stays invisible.
        resetDrawableLevels();
    }

    /**
     * When the text changes, set the force resize flag to true and reset the text
     * size back to the original size
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        needsResize = true;
        // A text change restores the full size before the next layout shrinks it again.
        resetTextSize();
    }

    /**
     * If the text view size changed, set the force resize flag to true
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real size change forces a resize.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    /**
     * Register listener to receive resize notifications
     *
     * @param listener resize listener
     */
    public void setOnResizeListener(OnResizeListener listener) {
        resizeListener = listener;
    }

    /**
     * If the text view size changed, or this requires a resize, then call
     * the {@link #resizeText(int, int)} method.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // The size is given in the content area inside the compound padding, so icons and
            // padding are excluded from the fit.
            resizeText((right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight(), (bottom - top)
                    - getCompoundPaddingBottom() - getCompoundPaddingTop());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Listener interface to receive notification of the text view resize
     */
    public static interface OnResizeListener {
        public void onResize(Button s, float oldTextSize, float newTextSize);
    }
}
