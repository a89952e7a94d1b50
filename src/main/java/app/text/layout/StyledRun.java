/*
 * Pairs a TextBoundsPair with a TextDiff.DifferBase style; both references are final and set once
 * in the constructor.
 */
package app.text.layout;

import b.c.c.a.diff.TextDiff;

public class StyledRun {
    public final TextBoundsPair bounds;
    public final TextDiff.DifferBase style;

    public StyledRun(TextBoundsPair bounds, TextDiff.DifferBase style) {
        this.bounds = bounds;
        this.style = style;
    }
}
