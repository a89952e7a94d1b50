/*
 * Helpers that keep digits at a fixed width. When measuring, one sample digit from the text's
 * numeral system stands in for every digit. applyFixedWidth attaches a CenteredTextSpan to each
 * digit inside the given bounds. Sample digits are cached per whole text string.
 */
package b.c.c.a.digits;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;

import app.util.log.Logger;
import app.torviria.render.TorviRiaLog;
import app.text.layout.TextBounds;
import app.text.layout.TextLayoutOptions;
import app.text.span.CenteredTextSpan;
import app.widget.compat.PopupWidgetCompat;

import java.util.HashMap;

public class DigitStyler {

  public static String separator = "-";

  /**
   * Sample digit already resolved for a text.
   */
  public static HashMap<String, String> cache = new HashMap<>();

  /**
   * Returns a sample digit of the numeral system used in the text, used to measure digit width.
   */
  public static String localizeDigits(String text) {
    String key = cache.get(text);
    if (key != null) {
      return key;
    }
    boolean hasEnglishDigit = false;
    // ASCII digits take priority: any one of them yields "8" at once, and the Arabic and Myanmar
    // checks are skipped.
    if (text != null && !text.isEmpty()) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c >= '0' && c <= '9') {
          hasEnglishDigit = true;
          break;
        }
      }
    }
    String digit = "8";
    if (!hasEnglishDigit) {
      boolean hasArabicDigit = false;
      if (text != null && !text.isEmpty()) {
        for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          // Arabic-Indic and Extended Arabic-Indic digits
          if ((c >= '\u0660' && c <= '\u0669') || (c >= '\u06f0' && c <= '\u06f9')) {
            hasArabicDigit = true;
            break;
          }
        }
      }
      // Both Arabic-Indic ranges return the same sample, taken from the first range.
      if (hasArabicDigit) {
        digit = "\u0668";
      } else if (PopupWidgetCompat.CompatUtils.containsMyanmarDigit(text)) {
        digit = "\u1049";
      }
    }

    cache.put(text, digit);
    return digit;

  }

  public static boolean isSign(char c) {
    return c == '-' || c == '+' || c == '.';
  }

  public static boolean isDigit(char c) {
    if (c <= '9' && c >= '0') {
      return true;
    }
    // Integer.valueOf accepts any single Unicode decimal digit, so digits of other scripts count.
    // A lone '-' or '+' throws and returns false.
    try {
      Integer.valueOf(c + "");
      return true;
    } catch (Exception e) {
      // Not a String of number
      return false;
    }
  }

  public static float measureWidth(Paint paint, String text, boolean fixedWidth) {
    if (fixedWidth) {
      int numCount = 0;
      int signCount = 0;
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (isDigit(c)) {
          numCount++;
        } else if (isSign(c)) {
          // Despite its name, signCount sums the measured widths of sign characters, each
          // truncated to an int. Characters that are neither digits nor signs add nothing.
          signCount += (int) paint.measureText(c + "");
        }
      }

      // For "-12", the width is that of '-' plus twice the sample digit's width. Text with no
      // digits or signs gives 0 and falls back to measuring the whole text.
      float width = signCount + numCount * paint.measureText(DigitStyler.localizeDigits(text));
      if (width > 0) {
        return width;
      }
    }
    return paint.measureText(text);
  }

  public static void applyFixedWidth(Spannable target, TextBounds tb, TextLayoutOptions styles) {
    String targetSubText = target.subSequence(tb.start, tb.end + 1).toString();
    int start = tb.start;
    for (int i = 0; i < targetSubText.length(); i++) {
      char targetChar = targetSubText.charAt(i);
      if (DigitStyler.isDigit(targetChar)) {
        int tmpEnd = start + i;
        // tmpStart exceeds tmpEnd only when the end is negative, which is then clamped to 0 with a
        // warning.
        int tmpStart = Math.max(0, tmpEnd);
        if (tmpStart > tmpEnd) {
          TorviRiaLog.checkBuildConfigs();
          Logger.warn("TorviRia/TextBounds", "Input end < start, replace with start");
          tmpEnd = tmpStart;
        }
        // Each digit gets its own single-character span. A digit whose index lies past the end of
        // the text is skipped with a warning.
        CenteredTextSpan span = new CenteredTextSpan(styles);
        if (target.length() - 1 >= tmpEnd) {
          if (target.getSpanStart(span) == -1) {
            target.setSpan(span, tmpStart, tmpEnd + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          }
        } else {
          TorviRiaLog.logWarn("NumberFixedWidthEffect", "Target text bounds is invalid! Ignored.");
        }
      }
    }
  }
}
