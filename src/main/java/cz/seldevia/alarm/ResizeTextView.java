package cz.seldevia.alarm;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view that shrinks its text to fit, with the shrink code of {@link ResizeButton} and the
 * look of plain text.
 */
public class ResizeTextView extends ResizeButton {

    public ResizeTextView(Context context, AttributeSet attrs) {
        // The text view default style gives this button subclass the look of plain text while it
        // keeps the shrink code.
        super(context, attrs, android.R.attr.textViewStyle);
    }
}
