/*
 * Holds one public, mutable reference to a BlurManager, and nothing else.
 */
package app.widget.blur;

public class BlurHolder {
    public BlurManager blurManager;
}
