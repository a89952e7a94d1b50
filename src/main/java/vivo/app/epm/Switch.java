package vivo.app.epm;

/**
 * The state of one exception-policy switch, as ExceptionPolicyManager hands it out. Its
 * getSwitchState returns none here, so the type carries nothing.
 */
public class Switch {
}
