/*
 * Holds a mutable start/end range that the constructor normalizes: a negative start becomes 0 and
 * an end below start becomes start, each with a warning. The fields are public, so later writes
 * skip that normalization.
 */
package app.text.layout;

import app.torviria.render.TorviRiaLog;
import app.util.log.Logger;

public class TextBounds {
    public int start, end;

    public TextBounds(int start, int end) {
        if (start < 0) {
            TorviRiaLog.checkBuildConfigs();
            Logger.warn("TorviRia/TextBounds", "Input start < 0, replace with 0.");
        }
        this.start = Math.max(0, start);
        this.end = end;
        if (this.start > this.end) {
            TorviRiaLog.checkBuildConfigs();
            Logger.warn("TorviRia/TextBounds", "Input end < start, replace with start");
            this.end = this.start;
        }
    }

    public boolean isOutOfRange(CharSequence charSequence) {
        // Treats end as an inclusive index: for a length of 5, end 4 is in range and end 5 is out.
        return charSequence.length() - 1 < this.end;
    }
}
