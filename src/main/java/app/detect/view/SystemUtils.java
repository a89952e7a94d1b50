/*
 * Static helpers that return a cached ROM version number read from a system property, and that
 * build string tags naming a view and a detection event.
 */
package app.detect.view;

import android.view.View;

import app.util.debug.DebugLog;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

/**
 * Utility class to get system info.
 */
public class SystemUtils {
    public static volatile float romVersion = -1.0f;

    public static float getRomVersion() {
        // The value -1 marks the version as not yet read. A missing property parses as 0.0, and a
        // parse failure also stores 0, so either result is cached and the property is not read
        // again.
        if (romVersion == -1.0f) {
            float value = 0.0f;
            try {
                value = Float.parseFloat(CompatUtils.getSystemProperty("ro.vivo.os.version", String.valueOf(0.0f)));
            } catch (Exception e) {
                DebugLog.error("SystemPropertyUtil", "getFloat", e);
            }
            romVersion = value;
            DebugLog.debug("DetectorHelper", "getRomVersionFloat mRomVersionFloat:" + romVersion);
        }
        return romVersion;
    }

    public static String viewTag(View view) {
        String tag;
        if (view != null) {
            // For example, a TextView whose hashCode is 255 gives ff_TextView, and a null view
            // gives an empty tag.
            tag = Integer.toHexString(view.hashCode()) + "_" + view.getClass().getSimpleName();
        } else {
            tag = "";
        }
        return tag;
    }

    public static String buildTag(int source, String eventTag, int index) {
        StringBuilder sb = new StringBuilder();
        // Sources 0, 1 and 2 choose init_, update_ and anim_, and any other value chooses
        // invalid_; for example, buildTag(1, ff_TextView, 3) gives update_3_ff_TextView.
        if (source == 0) {
            sb.append("init_");
        } else if (source == 1) {
            sb.append("update_");
        } else if (source == 2) {
            sb.append("anim_");
        } else {
            sb.append("invalid_");
        }

        sb.append(index);
        sb.append("_");
        sb.append(eventTag);
        return sb.toString();
    }
}
