/*
 * Pairs a caller-given range array, stored by reference, with a ColonSpan that draws a colon in
 * the context of the given locale's digits.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import java.text.NumberFormat;
import java.util.Locale;

public class SeparatorSpans {
    public final int[] ranges;
    public final ColonSpan colonSpan;

    public SeparatorSpans(int[] range, Locale locale) {
        this.ranges = range;
        this.colonSpan = new ColonSpan(locale);
    }

    /**
     * Replacement span for style purpose
     */
    public static class ColonSpan extends ReplacementSpan {
        public final String oneText;
        public final String sampleText;

        public ColonSpan(Locale locale) {
            // oneText is 1 formatted for the locale, so sampleText places the colon between two
            // locale digits.
            oneText = NumberFormat.getInstance(locale).format(1L);
            sampleText = oneText + ":" + oneText;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Draws sampleText shifted left by oneText's width so that the colon starts at x. The
            // clip, as wide as ":" and the full canvas height, hides both digits, and save/restore
            // keeps the clip from affecting later drawing.
            canvas.save();

            canvas.clipRect(
                    x, 0F,
                    x + paint.measureText(":"),
                    canvas.getHeight()
            );

            canvas.drawText(
                    sampleText,
                    x - paint.measureText(oneText),
                    y,
                    paint
            );
            canvas.restore();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            // The rounded colon width, matching the clip width used in draw.
            return Math.round(paint.measureText(":"));
        }
    }
}
