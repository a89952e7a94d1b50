/*
 * Mutable span settings that default to enabled, CENTER gravity, animated, shadowed and zero
 * lines. DEFAULT is one shared, reassignable instance, and a lineCount above 0 sets hasLines
 * through TextLayoutOptions.setFromOptions.
 */
package app.text.style;

import android.view.Gravity;

public class SpanOptions {
    public boolean enabled;
    public int gravity;
    public boolean animated;
    public boolean shadowed;
    public int lineCount;

    public static SpanOptions DEFAULT;

    static {
        DEFAULT = new SpanOptions();
    }

    public SpanOptions() {
        this.enabled = true;
        this.gravity = Gravity.CENTER;
        this.animated = true;
        this.shadowed = true;
        this.lineCount = 0;
    }
}
