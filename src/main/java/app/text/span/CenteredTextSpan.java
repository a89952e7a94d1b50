/*
 * Replacement span that reserves a width in getSize and draws its slice of text centred inside
 * that width in draw. draw reads the measuredWidth that getSize stored, so getSize must run first.
 */
package app.text.span;

import b.c.c.a.digits.DigitStyler;
import app.text.layout.TextLayoutOptions;
import app.widget.compat.PopupWidgetCompat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class CenteredTextSpan extends ReplacementSpan {

    public final TextLayoutOptions layout;
    public float measuredWidth;
    public Paint.FontMetricsInt fontMetrics;

    public CenteredTextSpan(TextLayoutOptions layout) {
        this.layout = layout;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int baseline, int bottom, Paint paint) {
        final String str = text.toString();
        // Falls back to an empty string when end exceeds the text length or start is negative, so
        // substring does not throw on those bounds.
        final String substring = (str.length() >= end && start >= 0)
                ? str.substring(start, end)
                : "";

        // Shifts the text by half the spare width: a measuredWidth of 20 and a text width of 12
        // shift it by 4.
        float xOffset = (measuredWidth - paint.measureText(substring)) / 2.0F;
        canvas.drawText(substring, x + xOffset, baseline, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Width is the localized full text's width times the span's character count; text 10 wide
        // over a 2-character span gives 20.
        measuredWidth = paint.measureText(DigitStyler.localizeDigits(text.toString())) * (end - start);
        if (layout != null && layout.hasLines) {
            // Font metrics are only measured, and cached for reuse on the next call, when the
            // layout has lines.
            fontMetrics = PopupWidgetCompat.CompatUtils.measureFontMetrics(paint, fontMetricsInt, text, fontMetrics);
        }

        return (int) measuredWidth;
    }
}
