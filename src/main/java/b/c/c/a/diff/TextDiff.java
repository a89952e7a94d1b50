/*
 * Builds the animation effects for a change from an old text to a new one. The constructor wraps
 * both texts for right-to-left display and passes them to a DiffStrategy. EqualLengthDiffer
 * compares the texts position by position, SymbolDiffer aligns them from the right end, and
 * MultiDiffer splits them into runs, hands each run to its own differ and staggers their delays.
 * The resulting effects are then driven through applyTo and finish on the text.
 */
package b.c.c.a.diff;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import b.c.c.a.digits.DigitStyler;
import app.text.layout.StyledRun;
import app.text.layout.TextBounds;
import app.text.layout.TextBoundsPair;
import app.text.layout.TextLayoutOptions;
import app.text.span.GlowingSpanHolder;
import app.text.span.SeparatorSpans;
import app.text.style.SpanOptions;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Calculates the character diff between two text strings and prepares diff effects.
 */
public class TextDiff {

  /**
   * Implementations receive the old text first and the new text second, as both the constructor
   * and MultiDiffer call them.
   */
  public interface DiffStrategy {

    List<DiffEffect> createEffects(TextView textView, String str, String str2,
        SpanOptions spanOptions);
  }

  /**
   * applyTo updates the effect's spans on the text. finish is empty in SeparatorEffect and
   * SpanEffect; only TimedEffect does work there.
   */
  public interface DiffEffect {

    void applyTo(Spannable spannable);

    void finish(Spannable spannable);
  }

  /**
   * The segment list is copied at construction, but the StyledRun objects inside it are the
   * caller's, and their bounds and differ offsets are changed in place below.
   */
  public static class MultiDiffer implements DiffStrategy {

    public final List<StyledRun> segments = new ArrayList();

    public MultiDiffer(List<StyledRun> segments) {
      this.segments.addAll(segments);
    }

    @Override
    public List<DiffEffect> createEffects(TextView textView, String source, String target,
        SpanOptions styles) {
      ArrayList effects = new ArrayList();
      if (!segments.isEmpty()) {
        long startTime = 0L;
        for (StyledRun run : segments) {
          TextBoundsPair textBoundsPair = run.bounds;
          DifferBase differBase = run.style;
          TextBounds firstBounds = textBoundsPair.first;
          TextBounds secondBounds = textBoundsPair.second;
          // When the new text is bidi-wrapped, every index moves right by one to step past the
          // leading wrapper character. The shift is written into the run objects themselves, so a
          // second call shifts them again.
          if (styles.animated && styles.shadowed && CompatUtils.isBidiWrapped(target)) {
            firstBounds.start++;
            firstBounds.end++;
            secondBounds.start++;
            secondBounds.end++;
            differBase.offset++;
          }

          // A run whose bounds fall outside either text yields no effects and does not advance the
          // delay.
          if (firstBounds.isOutOfRange(target) || secondBounds.isOutOfRange(source)) {
            continue;
          }

          // Bounds are inclusive. firstBounds slices the new text and secondBounds the old.
          String newPart = target.substring(firstBounds.start, firstBounds.end + 1);
          String oldPart = source.substring(secondBounds.start, secondBounds.end + 1);
          // Each run's delays start where the previous run's ended, at 50 ms per TimedEffect it
          // produced. If run one yields three timed effects and one SpanEffect, run two gets a
          // timeBase of 150.
          differBase.timeBase = startTime;
          List<DiffEffect> runEffects = differBase.createEffects(textView, oldPart, newPart, styles);
          long startTimeIncrement = 0L;
          int n = runEffects.size() - 1;
          while (n >= 0) {
            if (runEffects.get(n) instanceof TimedEffect) {
              startTimeIncrement += 50L;
            }
            n--;
          }
          startTime += startTimeIncrement;
          effects.addAll(runEffects);
        }
      }
      return effects;
    }
  }

  /**
   * Base for differs that work on a slice of a larger text. startIndex plus offset maps slice
   * positions back into the full text, and timeBase is the delay of the first effect.
   */
  public static abstract class DifferBase implements DiffStrategy {

    public int offset;
    public final int startIndex;
    public long timeBase;

    public DifferBase() {
      startIndex = 0;
    }

    public DifferBase(int startIndex) {
      this.startIndex = startIndex;
    }
  }

  public static class EqualLengthDiffer extends DifferBase {

    public EqualLengthDiffer() {
    }

    @Override
    public List<DiffEffect> createEffects(TextView textView, String source, String target, SpanOptions styles) {
      // Only texts of the same length are compared; otherwise an empty immutable list is returned.
      if (source.length() != target.length()) {
        return Collections.emptyList();
      }
      ArrayList effects = new ArrayList();
      int offset = startIndex + this.offset;
      TextLayoutOptions layoutOptions = new TextLayoutOptions(styles.gravity, false, styles.enabled);
      layoutOptions.setFromOptions(styles);
      // Scans right to left, so the rightmost change animates first. Each delay is timeBase plus
      // 50 ms per effect already added, SpanEffects included. From "12" to "34" at timeBase 0,
      // position 1 gets delay 0 and position 0 gets 50.
      for (int i = source.length() - 1; i >= 0; --i) {
        char leftChar = source.charAt(i);
        char rightChar = target.charAt(i);
        if (leftChar != rightChar) {
          String left = String.valueOf(leftChar);
          String right = String.valueOf(rightChar);
          long timeOffset = timeBase + (effects.size() * 50L);

          effects.add(
              new TimedEffect(offset + i, left, right, timeOffset, layoutOptions));
        } else if (styles.enabled) {
          TextBounds textBounds = new TextBounds(i + offset, i + offset);
          effects.add(new SpanEffect(textBounds, layoutOptions));
        }
      }

      // When there is nothing to animate, no separator effects are added either.
      if (effects.isEmpty()) {
        return effects;
      }

      // Every ':' in the new text gets a SeparatorEffect that uses the view's first configured
      // locale.
      Context textViewContext = textView.getContext();
      Locale locale = textViewContext.getResources().getConfiguration().getLocales().get(0);
      int i = 0;
      for (int length = target.length(); i < length; ++i) {
        char c = target.charAt(i);
        if (':' == c) {
          effects.add(new SeparatorEffect(i + offset, locale));
        }

      }
      return effects;
    }
  }

  public static class SeparatorEffect implements DiffEffect {

    public final SeparatorSpans span;

    @Override
    public void applyTo(Spannable spannable) {
      SeparatorSpans span = SeparatorEffect.this.span;

      // The colon span is attached only once and covers the single character at the given index.
      if (spannable.getSpanStart(span.colonSpan) == -1) {
        spannable.setSpan(span.colonSpan, span.ranges[0], span.ranges[1] + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
    }

    @Override
    public void finish(Spannable spannable) {
    }

    public SeparatorEffect(int at, Locale locale) {
      span = new SeparatorSpans(new int[]{at, at}, locale);
    }
  }

  public static class SpanEffect implements DiffEffect {

    public final TextBounds range;
    public TextLayoutOptions style;

    @Override
    public void applyTo(Spannable spannable) {
      DigitStyler.applyFixedWidth(spannable, range, style);
    }

    @Override
    public void finish(Spannable spannable) {

    }

    public SpanEffect(TextBounds range, TextLayoutOptions style) {
      this.range = range;
      this.style = style;
    }
  }

  /**
   * Aligns the two texts from their right ends. Each trailing pair of characters becomes a
   * TimedEffect if they differ or a SpanEffect if they are equal. Whatever is left at the front is
   * handled as one block at the last step.
   */
  public static class SymbolDiffer extends DifferBase {

    public SymbolDiffer() {
    }

    public SymbolDiffer(int startIndex) {
      super(startIndex);
    }

    @Override
    public List<DiffEffect> createEffects(TextView textView, String source, String target, SpanOptions styles) {
      try {
        ArrayList effects = new ArrayList();
        TextLayoutOptions gravityOptions = new TextLayoutOptions(styles.gravity, true, styles.enabled);
        TextLayoutOptions plainOptions = new TextLayoutOptions(styles.gravity, false, styles.enabled);
        gravityOptions.setFromOptions(styles);
        plainOptions.setFromOptions(styles);
        String charsLeftString = source;
        String charsRightString = target;
        int offset = startIndex + this.offset;
        int offNoSign = offset;
        // A minus sign on both texts is left out of the comparison, and positions shift one to the
        // right past it.
        if (CompatUtils.startsWithMinus(source) && CompatUtils.startsWithMinus(target)) {
          charsLeftString = source.substring(1);
          charsRightString = target.substring(1);
          offNoSign = offset + 1;
        }

        int offNoBidi = offNoSign;
        // When the new text is bidi-wrapped, the first and last characters are cut from both texts
        // and positions shift one more.
        if (CompatUtils.isBidiWrapped(target)) {
          offNoBidi = offNoSign + 1;
          charsLeftString = source.substring(1, source.length() - 1);
          charsRightString = target.substring(1, target.length() - 1);
        }

        // If either trimmed length is zero, the matching loop below runs zero times and the list
        // comes back empty.
        int oldLength = charsLeftString.length();
        int newLength = charsRightString.length();
        // A minus on only one side is not counted in that side's length, so it ends up in the
        // leading block. From "5" to "-5", both lengths are 1, and the single step compares "5"
        // with "-5".
        if (!CompatUtils.startsWithMinus(charsLeftString) && CompatUtils.startsWithMinus(charsRightString)) {
          newLength--;
        } else if (!CompatUtils.startsWithMinus(charsRightString) && CompatUtils.startsWithMinus(charsLeftString)) {
          oldLength--;
        }
        int start;
        TextBounds textBounds;
        // The loops run over the shorter length. From "123" to "45", step 1 compares '3' with '5'
        // and adds a TimedEffect at slice position 1 with delay timeBase. Step 2 takes the
        // leftover "12" and "4" as one block: a TimedEffect at position 0 with delay timeBase plus
        // 50.
        if (oldLength >= newLength) {
          for (int i = 1; i <= newLength; i++) {
            String rightString;
            int index;
            if (i == newLength) {
              String leftString = charsLeftString.substring(0, charsLeftString.length() - i + 1);
              rightString = charsRightString.substring(0, charsRightString.length() - i + 1);
              if (!Objects.equals(leftString, rightString)) {
                start = offNoBidi;
                long time = timeBase + (effects.size() * 50L);
                effects.add(
                    new TimedEffect(start, leftString, rightString, time, gravityOptions));
                index = -1;
              } else {
                index = 0;
              }
            } else {
              rightString = String.valueOf(charsRightString.charAt(charsRightString.length() - i));
              String leftString = String.valueOf(charsLeftString.charAt(charsLeftString.length() - i));
              if (!Objects.equals(leftString, rightString)) {
                start = offNoBidi + charsRightString.length() - i;
                long time = timeBase + (effects.size() * 50L);
                effects.add(
                    new TimedEffect(start, leftString, rightString, time, plainOptions));
                index = -1;
              } else {
                index = charsRightString.length() - i;
              }
            }
            // A SpanEffect covers an equal character or, at the last step, an equal leading block.
            // An index of -1 marks a change.
            if (index >= 0 && styles.enabled) {
              int offEnd = rightString.length() + index - 1 + offNoBidi;
              textBounds = new TextBounds(offNoBidi + index, offEnd);
              effects.add(new SpanEffect(textBounds, gravityOptions));
            }
          }
        } else {
          // Here the new text is longer, so the leftover block at the last step holds the extra
          // leading characters of the new text.
          for (int i = 1; i <= oldLength; i++) {
            String rightString;
            int index;
            if (i == oldLength) {
              rightString = charsRightString.substring(0, charsRightString.length() - i + 1);
              String leftString = charsLeftString.substring(0, charsLeftString.length() - i + 1);
              if (!Objects.equals(leftString, rightString)) {
                start = offNoBidi;
                long time = timeBase + (effects.size() * 50L);
                effects.add(
                    new TimedEffect(start, leftString, rightString, time, gravityOptions));
              }
              // Unlike the branch above, an equal leading block gets no SpanEffect here.
              index = -1;
            } else {
              rightString = String.valueOf(charsRightString.charAt(charsRightString.length() - i));
              String leftString = String.valueOf(charsLeftString.charAt(charsLeftString.length() - i));
              if (Objects.equals(leftString, rightString)) {
                index = charsRightString.length() - i;
              } else {
                start = offNoBidi + charsRightString.length() - i;
                long timeOffset = timeBase + (effects.size() * 50L);
                effects.add(
                    new TimedEffect(start, leftString, rightString, timeOffset, plainOptions));
                index = -1;
              }
            }
            if (index >= 0 && styles.enabled) {
              int offEnd = rightString.length() + index + offNoBidi - 1;
              textBounds = new TextBounds(offNoBidi + index, offEnd);
              effects.add(new SpanEffect(textBounds, gravityOptions));
            }
          }
        }
        return effects;
      } catch (NumberFormatException ex) {
        ArrayList effects = new ArrayList();

        TextLayoutOptions effectStyle = new TextLayoutOptions(styles.gravity, true, styles.enabled);
        effectStyle.setFromOptions(styles);
        effects.add(new TimedEffect(0, source, target, 0L, effectStyle));

        return effects;
      }
    }
  }

  /**
   * Animates one changed block through a glowing span. The update listener sets done once the
   * elapsed time reaches the span's remaining time.
   */
  public static class TimedEffect implements DiffEffect {

    public final long delay;
    public boolean done;
    public final GlowingSpanHolder span;
    public long startTime = -1;
    public final long totalDuration;

    @Override
    public void applyTo(Spannable spannable) {
      // The first call records the start time, delay included. Elapsed time counts from it and
      // stays 0 until the delay has passed.
      long now = System.currentTimeMillis();
      if (startTime == -1) {
        startTime = now + delay;
      }
      span.elapsedMillis = Math.max(0, now - startTime);
      span.applyTo(spannable);
    }

    @Override
    public void finish(Spannable spannable) {
      // Elapsed is set to the wall-clock time plus totalDuration, far beyond the effect's own span
      // of time, before the span is reapplied.
      span.elapsedMillis = System.currentTimeMillis() + totalDuration;
      span.applyTo(spannable);
    }

    public TimedEffect(int start, String from, String to, long delay, TextLayoutOptions effectiveStyle) {
      this.delay = delay;
      span = new GlowingSpanHolder(start, from, to, effectiveStyle);
      totalDuration = span.getRemainingMillis() + delay;
    }
  }

  public final CharSequence newText;
  public final List<DiffEffect> effects;
  public final TextView view;
  /**
   * 0 until the first frame past the throttle, 1 while running and 2 after the animation ends; the
   * listeners set the later values.
   */
  public int state;

  public TextDiff(TextView textView, CharSequence oldText, CharSequence newText, DiffStrategy strategy,
      SpanOptions styles) {
    this.state = 0;
    this.view = textView;

    CharSequence wrappedNewText = CompatUtils.wrapRtlText(textView, newText, styles.animated);
    CharSequence wrappedOldText = CompatUtils.wrapRtlText(textView, oldText, styles.animated);
    this.newText = wrappedNewText;

    // The caller's SpanOptions is changed in place: a lineCount of 0 becomes 1 when the unwrapped
    // new text holds a Myanmar digit, before any differ sees it.
    if (styles.lineCount == 0 && newText != null && CompatUtils.containsMyanmarDigit(newText.toString())) {
      styles.lineCount = 1;
    }
    effects = strategy.createEffects(textView, wrappedOldText.toString(), this.newText.toString(), styles);
  }
}
