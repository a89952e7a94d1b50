/*
 * Small helpers that build text with StringBuilder or with plus, some of which then log the result
 * through the imported Logger or through CompatUtils.
 */
package app.util.text;

import app.report.ReportItem;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import com.vivo.analytics.internal.log.Logger;

/**
 * String concatenation and logging helpers.
 */
public class StringUtils {

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends in the order value, close, open, label; for example, appendParts(sb, 3, ")", "(",
     * "x") adds 3)(x.
     */
    public static void appendParts(StringBuilder sb, int value, String close, String open, String label) {
        sb.append(value).append(close).append(open).append(label);
    }

    public static void logThrowable(Throwable t, StringBuilder sb, String tag) {
        // Only the message is appended, so a throwable with no message adds the text null.
        sb.append(t.getMessage());
        Logger.error(tag, sb.toString());
    }

    public static void appendSummary(ReportItem item, StringBuilder sb) {
        sb.append(item.getSummary());
        sb.toString();
    }

    public static StringBuilder newBuilder(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderOf(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static void appendException(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        sb.toString();
    }

    /**
     * Same as logExceptionTo, but it logs through CompatUtils instead of the analytics Logger.
     */
    public static void logException(Throwable e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        CompatUtils.logDebug(tag, sb.toString());
    }

    public static void logExceptionTo(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        Logger.error(tag, sb.toString());
    }

    public static void logConcatException(String prefix, Exception e, String tag) {
        // Unlike the helpers above, plus uses e.toString, which by default puts the exception's
        // class name before its message.
        CompatUtils.logDebug(tag, prefix + e);
    }

    public static void logConcatBoolean(String prefix, boolean value, String tag) {
        // The boolean is appended after the prefix as the text true or false.
        Logger.debug(tag, prefix + value);
    }
}
