package app.widget.helper;

/**
 * Helper held by a popup widget. Only the type is referred to.
 */
public abstract class PopupHelper {
}
