/*
 * On each animation frame, advances the glow of every unfinished TimedEffect in the target's diff
 * and redraws its view. A shared FrameThrottle drops frames that arrive too soon. The first frame
 * that passes moves the diff from state 0 to 1 and fixes each timed effect's start time. Other
 * effect kinds are not applied here.
 */
package b.c.c.a.animation;

import android.animation.ValueAnimator;
import android.text.Spannable;

import b.c.c.a.diff.AnimatedText;
import b.c.c.a.diff.TextDiff;

/** Listener for each frame of number change animation. Updates the glowing span progress. */
public class NumberUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  public final NumberAnimation owner;

  public NumberUpdateListener(NumberAnimation owner) {
    this.owner = owner;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    FrameThrottle throttle = owner.throttle;
    long tickMillis = System.currentTimeMillis();
    // Skip frames arriving before the throttle interval has passed
    if (tickMillis <= throttle.nextTickMillis) {
      return;
    }
    // With a 16 ms interval and a tick at 1000, frames up to 1016 are skipped.
    throttle.nextTickMillis = tickMillis + throttle.intervalMillis;

    if (owner.target != null) {
      AnimatedText animatedText = (AnimatedText) owner.target;
      // Start times are stamped only once, on the first frame past the throttle, so effect delays
      // count from that moment.
      if (animatedText.diff.state == 0) {
        long currentTimeMillis = System.currentTimeMillis();
        for (TextDiff.DiffEffect diffEffect : animatedText.diff.effects) {
          if (diffEffect instanceof TextDiff.TimedEffect) {
            TextDiff.TimedEffect timedDiffEffect = (TextDiff.TimedEffect) diffEffect;
            timedDiffEffect.startTime = timedDiffEffect.delay + currentTimeMillis;
          }
        }
        animatedText.diff.state = 1;
      }

      for (TextDiff.DiffEffect diffEffect : animatedText.diff.effects) {
        if (diffEffect instanceof TextDiff.TimedEffect) {
          TextDiff.TimedEffect effect = (TextDiff.TimedEffect) diffEffect;
          Spannable spannable = animatedText.text;
          if (!effect.done) {
            long elapsedMillis = System.currentTimeMillis() - effect.startTime;
            // Until its delay has passed, the elapsed time is negative and the span is left as is.
            // A delay of 100 stamped at 1000 gives a start of 1100, so a frame at 1050 yields -50.
            if (elapsedMillis >= 0) {
              effect.span.elapsedMillis = elapsedMillis;
              effect.span.applyTo(spannable);
            }
            if (elapsedMillis >= effect.span.getRemainingMillis()) {
              effect.done = true;
            }
          }
        }
      }
      animatedText.diff.view.invalidate();
    }
  }
}
