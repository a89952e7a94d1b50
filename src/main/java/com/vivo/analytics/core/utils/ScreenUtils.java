/*
 * Reports the default display's pixel size as "width*height", or "0*0" when it cannot be read.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

public final class ScreenUtils {

    /**
     * Instantiation always throws, so the class is used only through its static method.
     */
    public ScreenUtils() {
        throw new UnsupportedOperationException("");
    }

    public static String getScreenResolution(Context context) {
        if (context != null) {
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    Display defaultDisplay = windowManager.getDefaultDisplay();
                    if (defaultDisplay != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        defaultDisplay.getMetrics(displayMetrics);
                        int h = displayMetrics.heightPixels;
                        int w = displayMetrics.widthPixels;
                        // Width comes first although height is read first: a display 1080 wide and
                        // 2400 high gives "1080*2400".
                        return w + "*" + h;
                    }
                }
            } catch (Throwable th) {
                if (Logger.isDebug) {
                    Logger.error("ScreenUtils", "screen width and height failed", th);
                } else {
                    StringUtils.logThrowable(th, StringUtils.newBuilder("screen width and height failed: "), "ScreenUtils");
                }
            }
        }

        // Reached for a null context, window manager or display, and after any throwable.
        return "0*0";
    }

}
