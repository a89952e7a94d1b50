package support.core.view;

/**
 * The target a popup widget measures its bounds against. Only the type is referred to.
 */
public interface ViewTarget {
}
