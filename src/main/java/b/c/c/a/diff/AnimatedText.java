package b.c.c.a.diff;

import android.text.Spannable;

import b.c.c.a.animation.AnimationTarget;

/**
 * Pairs a spannable text with the diff whose effects animate it.
 */
public class AnimatedText implements AnimationTarget<Float> {

  /**
   * The diff's effects mutate this spannable in place.
   */
  public final Spannable text;
  public final TextDiff diff;

  public AnimatedText(TextDiff diff, Spannable spannable) {
    this.diff = diff;
    this.text = spannable;
  }
}
