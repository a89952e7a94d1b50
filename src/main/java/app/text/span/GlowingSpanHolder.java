/*
 * Animates the replacement of one string by another inside a Spannable: the old text shrinks,
 * fades and rises out while the new text grows, fades in and rises into place, with blur tied to
 * alpha. The holder keeps an inclusive character range and an elapsed time; applyTo copies that
 * time into its GlowTextSpan and attaches it, so a new elapsed value only shows after another
 * applyTo. getSize sets the span width and cachedWidth, which draw uses for horizontal alignment.
 */
package app.text.span;

import app.animation.spring.SpringFormulaInterpolator;
import app.animation.spring.SpringInterpolator;
import b.c.c.a.digits.DigitStyler;
import app.text.layout.TextLayoutOptions;
import app.text.style.AnimationConfig;
import app.widget.compat.PopupWidgetCompat;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all the glow effect members,
 * used for applying glow effect to span.
 * See {@link #apply(Spannable)}
 */
public class GlowingSpanHolder {

    /**
     * Shared blur table indexed by eased alpha: entries 0 to 23 are blur filters and entry 24 is
     * null, meaning no mask.
     */
    public static final List<MaskFilter> glowMasks;
    public final GlowTextSpan span;
    public long elapsedMillis;
    /**
     * Inclusive [start, end] of the replaced characters.
     */
    public final int[] range;

    static {
        glowMasks = new ArrayList(25);
        glowMasks.clear();
        SpringInterpolator springInterpolator = new SpringInterpolator(
                (float) Math.pow(60.0F, 2.0),
                0.0F,
                0.45F,
                0.0F,
                1
        );
        // Builds 24 filters for the fractions 1/25 to 24/25; fraction 0 is skipped.
        for (int i = 1; i < 25; i++) {
            // Blur radius grows with the square root of the spring progress
            glowMasks.add(new BlurMaskFilter(
                    (float) Math.sqrt(springInterpolator.getInterpolation(i / 25.0F)),
                    BlurMaskFilter.Blur.NORMAL
            ));
        }
        // A null last entry means a nearly opaque glyph is drawn without blur; draw reaches it
        // once round(25 × alpha fraction) is 24 or more, that is at a fraction of 0.94 or above.
        glowMasks.add(null);
    }

    /**
     * @param start        start range
     * @param startContent from str
     * @param endContent   to str
     * @param layout       layout that takes effect
     */
    public GlowingSpanHolder(int start, String startContent, String endContent, TextLayoutOptions layout) {
        // The end is derived from endContent, not startContent: start 3 with "42" gives {3, 4},
        // and an empty endContent gives {3, 2}, which applyTo turns into a zero-length span.
        this.range = new int[]{start, start + endContent.length() - 1};
        this.span = new GlowTextSpan(startContent, endContent, layout);
    }

    /**
     * Apply the span for the spannable
     *
     * @param spannable applying target
     */
    public void applyTo(Spannable spannable) {
        // draw reads the span's own elapsedMillis, so the value has to be copied here before the
        // span is attached again.
        this.span.elapsedMillis = this.elapsedMillis;
        // The end gets +1 because range stores an inclusive end.
        spannable.setSpan(this.span, this.range[0], this.range[1] + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Gets the estimated duration of the second offset spring
     *
     * @return remaining millis
     */
    public long getRemainingMillis() {
        SpringFormulaInterpolator animator = this.span.secondOffsetAnimator;
        // Estimates the duration once and caches it in mTotalDuration. The result is multiplied by
        // 1000 to give milliseconds and does not depend on elapsedMillis.
        if (SpringFormulaInterpolator.isNearlyEqual(animator.mTotalDuration, 0.0F)) {
            animator.mTotalDuration = animator.estimateDuration();
        }
        return (long)(animator.mTotalDuration * 1000.0F);
    }

    /**
     * Contains a pair of Strings, an animator for character transform
     */
    public static class GlowTextSpan extends ReplacementSpan {
        public final TextLayoutOptions options;
        public long elapsedMillis;
        /**
         * Length of the cross-fade: the old text is drawn only while elapsedMillis is below 200,
         * and both alpha curves reach their ends at 200 ms.
         */
        public final long durationMillis = 200L;
        /**
         * The offset springs move each text vertically by up to yShift. The width springs scale
         * text size: the first for the old text and the second for the new text.
         */
        public final SpringFormulaInterpolator firstOffsetAnimator;
        public final SpringFormulaInterpolator secondOffsetAnimator;
        public final SpringFormulaInterpolator firstWidthAnimator;
        public final SpringFormulaInterpolator secondWidthAnimator;
        public final PathInterpolator easing;
        public final String startText;
        public final String endText;
        /**
         * Passed back into measureFontMetrics on each getSize call while hasLines is set.
         */
        public Paint.FontMetricsInt cachedFontMetrics;
        /**
         * Width last returned by getSize, or -1 before the first call; draw passes it to
         * computeOffset as the content width.
         */
        public int cachedWidth;
        /**
         * A value of -1 marks that getSize has not yet measured the two texts.
         */
        public float startWidth;
        public float endWidth;
        /**
         * Spring between the two measured widths. It stays null when they are equal, in which case
         * getSize reports endWidth.
         */
        public SpringFormulaInterpolator widthAnimator;

        private GlowTextSpan(String startText, String endText, TextLayoutOptions layout) {
            this.cachedWidth = -1;
            this.startWidth = -1.0F;
            this.endWidth = -1.0F;
            this.startText = startText;
            this.endText = endText;
            this.options = layout;

            this.firstOffsetAnimator = new SpringFormulaInterpolator(0.0F, 1.0F, 0.75F, 0.55F, 1);
            this.firstOffsetAnimator.setMass(1.0E-4F);
            this.secondOffsetAnimator = new SpringFormulaInterpolator(0.0F, 1.0F, 0.75F, 0.55F, 1);
            this.secondOffsetAnimator.setMass(1.0E-4F);
            this.firstWidthAnimator = new SpringFormulaInterpolator(1.0F, 0.5F, 0.75F, 0.55F, 1);
            this.firstWidthAnimator.setMass(1.0E-4F);
            this.secondWidthAnimator = new SpringFormulaInterpolator(0.5F, 1.0F, 0.75F, 0.55F, 1);
            this.secondWidthAnimator.setMass(1.0E-4F);
            // Eases the alpha and blur-index fraction over durationMillis; the old text uses 1
            // minus this curve and the new text uses the curve itself.
            this.easing = new PathInterpolator(AnimationConfig.curveControlPoints[0], AnimationConfig.curveControlPoints[1], AnimationConfig.curveControlPoints[2], AnimationConfig.curveControlPoints[3]);
        }

        /**
         * With fitToWidth on and more than one character, lays characters out in cells: each digit
         * gets a digitWidth cell and each sign a cell as wide as "-", with the glyph centred in
         * it, while other characters take their own width. The summed cell widths feed
         * computeOffset, which replaces alignmentOffset. Otherwise the whole string is drawn at x
         * + alignmentOffset.
         */
        public final void drawSpacedText(Canvas canvas, String text, float x, float alignmentOffset, float measuredTextWidth, float baseLine, Paint paint) {
            if (this.options.fitToWidth && text.length() != 1) {
                String signStr = DigitStyler.separator;
                int signWidth = (int) paint.measureText("-");
                // Measured from the localized form of the whole text, then used unchanged for
                // every digit cell.
                int digitWidth = (int) paint.measureText(DigitStyler.localizeDigits(text));
                float totalCharWidth = 0.0F;

                for (int i = 0; i < text.length(); ++i) {
                    if (DigitStyler.isDigit(text.charAt(i))) {
                        totalCharWidth += digitWidth;
                    } else if (DigitStyler.isSign(text.charAt(i))) {
                        totalCharWidth += signWidth;
                    } else {
                        totalCharWidth += paint.measureText("" + text.charAt(i));
                    }
                }

                float calculateOffsetX = this.options.computeOffset(this.cachedWidth, measuredTextWidth, totalCharWidth);
                x += calculateOffsetX;
                int advance = 0;

                for (int i = 0; i < text.length(); ++i) {
                    char currentChar = text.charAt(i);
                    if (DigitStyler.isSign(currentChar)) {
                        // Centres the sign in its cell: a cell of 8 and a glyph of 4 draw it 2 px
                        // in.
                        float fitSignOffset = (signWidth - paint.measureText("" + currentChar)) / 2.0F;
                        canvas.drawText("" + currentChar, advance + fitSignOffset + x, baseLine, paint);
                        advance += signWidth;
                    } else if (DigitStyler.isDigit(currentChar)) {
                        float fitDigitOffset = (digitWidth - paint.measureText("" + currentChar)) / 2.0F;
                        canvas.drawText("" + currentChar, advance + x + fitDigitOffset, baseLine, paint);
                        advance += digitWidth;
                    } else {
                        canvas.drawText("" + currentChar, advance + x, baseLine, paint);
                        // advance is an int, so each non-digit width is truncated before it moves
                        // the pen.
                        advance += (int) paint.measureText("" + currentChar);
                    }
                }

            } else {
                canvas.drawText(text, x + alignmentOffset, baseLine, paint);
            }
        }

        @Override
        public void draw(Canvas canvas, CharSequence charSequence, int start, int end, float x, int top, int baseline, int bottom, Paint paint) {
            // These flags stay on the shared paint and match the ones getSize sets before
            // measuring, so measured and drawn widths agree.
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);
            float textSize = paint.getTextSize();
            int textAlpha = paint.getAlpha();
            // halfLine is the line's vertical middle at the unscaled size. Each text is later
            // placed at its offset plus half its own scaled size, so its middle stays in line. At
            // size 40, halfLine is baseline − 20 and yShift is 16.
            float halfLine = baseline - this.getHalfTextSize(paint);
            float yShift = paint.getTextSize() * 0.8F / 2.0F;
            float springFraction;
            // The old text is drawn only during the first durationMillis; after that only the new
            // text remains.
            if (this.elapsedMillis < this.durationMillis) {
                // Springs are driven by elapsed/750 capped at 1, so they keep moving until 750 ms,
                // although the fade ends at 200 ms.
                springFraction = Math.min(this.elapsedMillis / 750.0F, 1.0F);
                float fadeFraction = Math.min(this.elapsedMillis / (float) this.durationMillis, 1.0F);
                fadeFraction = 1.0F - this.easing.getInterpolation(fadeFraction);
                paint.setAlpha(Math.round(textAlpha * fadeFraction));
                paint.setTextSize(Math.round(this.firstWidthAnimator.getInterpolation(springFraction) * textSize));
                // The index is min(round(25 × fade), 24): a fade of 1 at the start picks the null
                // entry (no blur), and a fade of 0.2 picks index 5.
                int maskIndex = Math.min(Math.round(GlowingSpanHolder.glowMasks.size() * fadeFraction), GlowingSpanHolder.glowMasks.size() - 1);
                paint.setMaskFilter(GlowingSpanHolder.glowMasks.get(maskIndex));
                float offsetStart = this.options.computeOffset(this.cachedWidth, this.startWidth, paint.measureText(this.startText));
                // The old text rises from halfLine by up to yShift as the first offset spring
                // advances; the shift is truncated to whole pixels.
                float yOffsetStart = (int) (-(this.firstOffsetAnimator.getInterpolation(springFraction) * yShift)) + halfLine;
                float startBaseline = this.getHalfTextSize(paint) + yOffsetStart;
                this.drawSpacedText(canvas, this.startText, x, offsetStart, this.startWidth, startBaseline, paint);
                // Restores size and alpha so the new text is scaled from the original size; the
                // mask filter is replaced below.
                paint.setTextSize(textSize);
                paint.setAlpha(textAlpha);
            }

            springFraction = Math.min(this.elapsedMillis / 750.0F, 1.0F);
            // The new text's alpha follows the easing directly, so from 200 ms on it uses
            // easing(1) = 1: full alpha and, since 25 is clamped to 24, the null mask.
            float alphaStartVal = Math.min(this.elapsedMillis / (float) this.durationMillis, 1.0F);
            alphaStartVal = this.easing.getInterpolation(alphaStartVal);
            paint.setAlpha(Math.round(textAlpha * alphaStartVal));
            paint.setTextSize(Math.round(this.secondWidthAnimator.getInterpolation(springFraction) * textSize));
            int maskIdx = Math.min(Math.round(GlowingSpanHolder.glowMasks.size() * alphaStartVal), GlowingSpanHolder.glowMasks.size() - 1);
            paint.setMaskFilter(GlowingSpanHolder.glowMasks.get(maskIdx));
            float offsetEndWidth = paint.measureText(this.endText);
            float offsetEnd = this.options.computeOffset(this.cachedWidth, this.endWidth, offsetEndWidth);
            // The new text starts yShift below halfLine and rises to it: at size 40, a second
            // offset of 0 gives halfLine + 16 and a value of 1 gives halfLine, before half the
            // scaled size is added.
            float yOffsetEnd = halfLine + yShift - this.secondOffsetAnimator.getInterpolation(springFraction) * yShift;
            yOffsetEnd += this.getHalfTextSize(paint);
            this.drawSpacedText(canvas, this.endText, x, offsetEnd, this.endWidth, yOffsetEnd, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            float measuredWidth;
            // On the first call only, both texts are measured with the same paint flags that draw
            // sets, and the width spring is built if the widths differ.
            if (this.startWidth == -1.0F) {
                paint.setAntiAlias(true);
                paint.setSubpixelText(true);
                paint.setLinearText(true);
                boolean fitToWidth = this.options.fitToWidth;
                this.startWidth = DigitStyler.measureWidth(paint, this.startText, fitToWidth);
                this.endWidth = DigitStyler.measureWidth(paint, this.endText, fitToWidth);
                if (this.endWidth != this.startWidth) {
                    this.widthAnimator = new SpringFormulaInterpolator(this.startWidth, this.endWidth, 0.45F, 0.0F, 1);
                    this.widthAnimator.setMass(1.0E-4F);
                }
            }
            if (this.options.hasLines) {
                this.cachedFontMetrics = PopupWidgetCompat.CompatUtils.measureFontMetrics(paint, fontMetricsInt, charSequence, this.cachedFontMetrics);
            }
            if (this.widthAnimator == null) {
                measuredWidth = this.endWidth;
            } else {
                measuredWidth = 0.0F;
                // During the fade, the wider text's size-scaled width is tried first: startWidth
                // 60 with the first width spring at 0.8 gives 48. The width spring driven by
                // elapsed/450 then wins if it is larger.
                if (this.elapsedMillis < this.durationMillis) {
                    if (this.startWidth > this.endWidth) {
                        measuredWidth = this.startWidth * this.firstWidthAnimator.getInterpolation(this.elapsedMillis / 750.0F);
                    } else {
                        measuredWidth = this.endWidth * this.secondWidthAnimator.getInterpolation(this.elapsedMillis / 750.0F);
                    }
                }
                measuredWidth = Math.max(measuredWidth, this.widthAnimator.getInterpolation(this.elapsedMillis / 450.0F));
            }

            // Stores the truncated width in cachedWidth for draw's alignment before returning it.
            return this.cachedWidth = (int) measuredWidth;
        }

        /**
         * Reads the paint's current size, so after setTextSize it returns half of the scaled size.
         */
        public final float getHalfTextSize(Paint paint) {
            return paint.getTextSize() / 2.0F;
        }
    }
}
