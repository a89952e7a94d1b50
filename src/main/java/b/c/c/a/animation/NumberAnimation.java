/*
 * Bundles what a number-change animation's listeners share: the animator, its duration, the target
 * they update and one frame throttle.
 */
package b.c.c.a.animation;

import android.animation.ValueAnimator;

public class NumberAnimation {

  public ValueAnimator animator;
  public long duration;
  public AnimationTarget<Float> target;
  public final FrameThrottle throttle = new FrameThrottle();

  public NumberAnimation(long duration) {
    this.duration = duration;
  }

  public Float[] getFractions() {
    return new Float[]{0.0f, 1.0f};
  }
}
