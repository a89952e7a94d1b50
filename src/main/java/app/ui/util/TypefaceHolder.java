/*
 * Holds one process-wide Typeface in a static field, which stays null until something assigns it.
 */
package app.ui.util;

import android.graphics.Typeface;

public class TypefaceHolder {
    public static Typeface typeface;
}
