package vivo.app.epm;

/**
 * Callback for changes of an exception-policy switch. ExceptionPolicyManager keeps none, so the
 * type declares nothing.
 */
public interface IConfigChangeCallback {
}
