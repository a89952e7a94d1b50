package app.widget.compat;

/**
 * Base type of the popup widget compat layer. PopupWidgetCompat uses nothing of it beyond the
 * type itself.
 */
public abstract class PopupBaseCompat {
}
