package app.widget.delegate;

/**
 * The delegate a popup widget hands its view holders to. Only the type and its listener type are
 * referred to.
 */
public abstract class WidgetDelegate {

    /**
     * Implemented by the owner that the delegate reports back to.
     */
    public interface DelegateListener {
    }
}
