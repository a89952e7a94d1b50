/*
 * Memberless marker type for the object a NumberAnimation updates.
 */
package b.c.c.a.animation;

public interface AnimationTarget<T> {

}
