/*
 * When the animation ends, finishes every effect of the target's diff on its text, sets the diff's
 * state to 2 and drops the target. The update listener sets state 1, so 2 marks the finished
 * stage. The cast expects the target to be an AnimatedText, and the other callbacks do nothing.
 */
package b.c.c.a.animation;

import android.animation.Animator;

import app.torviria.render.TorviRiaLog;
import b.c.c.a.diff.AnimatedText;
import b.c.c.a.diff.TextDiff;

public class NumberEndListener implements Animator.AnimatorListener {

  public final NumberAnimation owner;

  public NumberEndListener(NumberAnimation owner) {
    this.owner = owner;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    if (owner.target != null) {
      AnimatedText animatedText = (AnimatedText) owner.target;
      for (TextDiff.DiffEffect effect : animatedText.diff.effects) {
        effect.finish(animatedText.text);
      }
      animatedText.diff.state = 2;

      if (TorviRiaLog.debugEnabled) {
        TorviRiaLog.logInfo("NumberTest", " Number change task end");
      }
      // Clearing the target turns any later end callback into a no-op, so effects are finished
      // only once.
      owner.target = null;
    }
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    // No-op
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
    // No-op
  }

  @Override
  public void onAnimationStart(Animator animation) {
    // No-op
  }
}
