/*
 * Supplies the list of font scale steps. It reads them once from a system property through
 * reflection, caches them in fontScaleLevels, and falls back to a fixed seven-step table.
 */
package app.ui.util;

import app.util.text.StringUtils;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import java.lang.reflect.Method;

public class FontSizeUtils {

    public static float[] fontScaleLevels;

    public static float[] getFontScaleLevels() {
        if (fontScaleLevels == null) {
            try {
                String sysLevel = getSystemProperty("persist.vivo.font_size_level");
                CompatUtils.logInfo("FontSizeUtils", "getSysLevel: " + sysLevel);
                // The property is split on semicolons and each piece is parsed, so "0.9;1;1.1"
                // yields three levels. An empty or non-numeric piece throws, and the fallback
                // table then replaces the partly filled array.
                if (sysLevel != null) {
                    String[] sysLevels = sysLevel.split(";");
                    fontScaleLevels = new float[sysLevels.length];
                    for (int i = 0; i < sysLevels.length; i++) {
                        fontScaleLevels[i] = Float.parseFloat(sysLevels[i]);
                    }
                    return fontScaleLevels;
                }
            } catch (Exception e) {
                StringUtils.logException(e, StringUtils.newBuilder("getSysLevel error="), "FontSizeUtils");
            }
            fontScaleLevels = new float[]{0.8f, 0.9f, 1f, 1.12f, 1.25f, 1.54f, 1.88f};
        }
        return fontScaleLevels;
    }

    public static String getSystemProperty(String key) {
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getDeclaredMethod("get", new Class[]{String.class});
            getMethod.setAccessible(true);

            // Any reflection failure returns null, so the caller falls back to the table.
            return (String) getMethod.invoke(null, new Object[]{key});
        } catch (Exception e) {
            StringUtils.logException(e, StringUtils.newBuilder("getSystemProperties exception, e = "), "FontSizeUtils");
            return null;
        }
    }
}
