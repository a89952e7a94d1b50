/*
 * Holds the gravity and fit settings the spans use to place text horizontally; hasLines is the
 * only field that can change after construction, through setFromOptions.
 */
package app.text.layout;

import android.view.Gravity;

import app.text.style.SpanOptions;

public class TextLayoutOptions {
    public final int gravity;
    public final boolean applyGravity;
    public final boolean fitToWidth;
    public boolean hasLines;

    public void setFromOptions(SpanOptions options) {
        // A null options leaves hasLines unchanged.
        if (options == null) {
            return;
        }
        hasLines = options.lineCount > 0;
    }

    public TextLayoutOptions(int gravity, boolean applyGravity, boolean fitToWidth) {
        this.gravity = gravity;
        this.applyGravity = applyGravity;
        this.fitToWidth = fitToWidth;
    }

    /**
     * Returns the plain centring offset (allocated − measured)/2, minus a gravity shift when
     * applyGravity is set. For example, allocated 100, measured 60 and content 80 give 20 − 10 =
     * 10 for CENTER, 20 − 20 = 0 for END, and 20 for any other gravity.
     */
    public float computeOffset(float contentWidth, float allocatedWidth, float measuredWidth) {
        float normalOffset = (allocatedWidth - measuredWidth) / 2.0F;
        if (!applyGravity) {
            return normalOffset;
        }

        float gravityOffset = 0.0F;
        if (gravity == Gravity.CENTER) {
            gravityOffset = (allocatedWidth - contentWidth) / 2.0F;
        } else if (gravity == Gravity.END) {
            gravityOffset = allocatedWidth - contentWidth;
        } else {
            return normalOffset;
        }

        return normalOffset - gravityOffset;
    }
}
