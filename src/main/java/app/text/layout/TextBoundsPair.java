/*
 * Groups two TextBounds into one pair of final references.
 */
package app.text.layout;

public class TextBoundsPair {
    public final TextBounds first, second;

    public TextBoundsPair(TextBounds first, TextBounds second) {
        this.first = first;
        this.second = second;
    }
}
