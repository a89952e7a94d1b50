package com.torviria.widget.motiontext;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

import app.text.style.SpanOptions;
import b.c.c.a.animation.NumberAnimation;
import b.c.c.a.animation.NumberEndListener;
import b.c.c.a.animation.NumberUpdateListener;
import b.c.c.a.diff.AnimatedText;
import b.c.c.a.diff.TextDiff;

/**
 * A TextView whose number rolls from the shown text to a new one. The diff strategy splits the
 * two texts into changed characters (each a timed glowing span that slides the old character out
 * and the new one in) and unchanged digits (fixed-width spans); a NumberAnimation drives the
 * spans frame by frame and puts them in their final state when it ends.
 */
public class VMotionNumberTextView extends TextView {

    public final SpanOptions spanOptions = new SpanOptions();
    public NumberAnimation numberAnimation;

    public VMotionNumberTextView(Context context) {
        super(context);
    }

    public VMotionNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VMotionNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rolls the shown text to newText, with the changes the given strategy finds. With no change
     * to animate the text is simply replaced.
     */
    public void setDiffText(String newText, TextDiff.DiffStrategy strategy) {
        cancelNumberAnimation();
        CharSequence oldText = getText();
        TextDiff diff = new TextDiff(this, oldText == null ? "" : oldText.toString(), newText, strategy,
                spanOptions);
        setText(diff.newText, BufferType.SPANNABLE);
        if (diff.effects == null || diff.effects.isEmpty()) {
            return;
        }
        // The TextView holds its own copy of the text: the effects work on that copy.
        Spannable spannable = (Spannable) getText();
        long duration = 0L;
        for (TextDiff.DiffEffect effect : diff.effects) {
            effect.applyTo(spannable);
            if (effect instanceof TextDiff.TimedEffect) {
                duration = Math.max(duration, ((TextDiff.TimedEffect) effect).totalDuration);
            }
        }
        if (duration <= 0L) {
            for (TextDiff.DiffEffect effect : diff.effects) {
                effect.finish(spannable);
            }
            return;
        }
        NumberAnimation animation = new NumberAnimation(duration);
        animation.target = new AnimatedText(diff, spannable);
        Float[] fractions = animation.getFractions();
        ValueAnimator animator = ValueAnimator.ofFloat(fractions[0], fractions[1]);
        animator.setDuration(animation.duration);
        animator.addUpdateListener(new NumberUpdateListener(animation));
        animator.addListener(new NumberEndListener(animation));
        animation.animator = animator;
        numberAnimation = animation;
        animator.start();
    }

    /**
     * Rolls the text like a clock: each changed character of two texts of equal length turns on
     * its own; texts of other lengths are replaced at once.
     */
    public void setClockText(String newText) {
        setDiffText(newText, new TextDiff.EqualLengthDiffer());
    }

    /**
     * Ends a roll still running, leaving its spans in their final state.
     */
    public void cancelNumberAnimation() {
        NumberAnimation animation = numberAnimation;
        numberAnimation = null;
        if (animation != null && animation.animator != null && animation.animator.isRunning()) {
            animation.animator.end();
        }
    }
}
