/*
 * Holds one process-wide int in a static field, starting at -1.
 */
package app.ui.util;

public class CachedIndex {

    public static int index = -1;
}
