/*
 * Animates a balance change on a card widget and measures how smoothly that animation ran.
 * startBalanceUpdateAnim rolls the balance text from the old value to the new one, splitting it at
 * the decimal point so integer and fraction digits are diffed separately. It then plays two
 * createFadeTextAnimator sets on the card-name view: one shows the consumption text and one
 * restores the card name. A listener on these sets starts frame counting on the shared
 * FrameDetector when they start, and when they end it reports a low frame ratio; the two callbacks
 * are paired through the detector's tag.
 */
package app.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Choreographer;
import android.widget.TextView;

import app.detect.view.DetectManager;
import app.detect.view.DetectParam;
import app.detect.view.FFPMCollector;
import app.detect.view.FrameDetector;
import app.detect.view.SystemUtils;
import app.util.debug.DebugLog;
import b.c.c.a.diff.TextDiff;
import app.text.layout.StyledRun;
import app.text.layout.TextBounds;
import app.text.layout.TextBoundsPair;
import app.widget.compat.PopupWidgetCompat.CompatUtils;

import com.torviria.widget.motiontext.VMotionNumberTextView;

import java.util.ArrayList;

import vivo.app.ffpm.FFPMBuilder;

public class BalanceAnimationUtils {
    /**
     * Evaluated once when the class loads, so blur stays on or off for the whole process. It needs
     * an OS version of at least 16 and an exact OS-name match; a failed version lookup returns -1,
     * which turns blur off.
     */
    public static final boolean blurEnabled =
            RomUtils.getOsVersion() >= 16 && "Funtouch".equals(RomUtils.getOsName());

    public static void startBalanceUpdateAnim(VMotionNumberTextView tvBalance, TextView tvCardName,
                                              String oldBalance, String newBalance,
                                              String consumption, String cardName) {
        CompatUtils.logInfo("AnimationUtils2", "startUpdateAnim: tvBalance = [" + tvBalance.getText()
                + "], tvCardName = [" + tvCardName.getText()
                + "], oldBalance = [" + oldBalance + "]"
                + ", newBalance = [" + newBalance + "]"
                + ", consumption = [" + consumption + "]"
                + ", cardName = [" + cardName + "]");

        try {
            int oldIndex = CompatUtils.indexOfDot(oldBalance);
            int newIndex = CompatUtils.indexOfDot(newBalance);
            CompatUtils.logInfo("AnimationUtils2", "oldIndex = " + oldIndex + ", newIndex = " + newIndex);

            // The split diff needs a dot in both strings. For example, old "12.50" and new "3.75"
            // give dot indices 2 and 1, integer bounds 0..1 and 0..0, and fraction bounds 3..4 and
            // 2..3.
            if (oldIndex >= 0 && newIndex >= 0) {
                TextBoundsPair integerPart = new TextBoundsPair(new TextBounds(0, oldIndex - 1), new TextBounds(0, newIndex - 1));
                final TextBoundsPair fractionPart = new TextBoundsPair(new TextBounds(oldIndex + 1, oldBalance.length() - 1),
                        new TextBounds(newIndex + 1, newBalance.length() - 1));
                StyledRun integerRun = new StyledRun(integerPart, new TextDiff.SymbolDiffer(0));
                // The fraction differ gets the index where the fraction digits start in the new
                // text, while the integer differ starts at 0.
                StyledRun fractionRun = new StyledRun(fractionPart, new TextDiff.SymbolDiffer(newIndex + 1));
                ArrayList<StyledRun> runs = new ArrayList<>();
                runs.add(integerRun);
                runs.add(fractionRun);
                TextDiff.MultiDiffer multiDiffer = new TextDiff.MultiDiffer(runs);
                tvBalance.setDiffText(newBalance, multiDiffer);
            } else {
                // If either value has no dot, the new text goes through setClockText instead of
                // the two-run diff.
                tvBalance.setClockText(newBalance);
            }
        } catch (Exception e) {
            // Any failure while building the diff falls back to plain setText, with no digit
            // animation.
            CompatUtils.logDebug("AnimationUtils2", e.getMessage());
            tvBalance.setText(newBalance);
        }
        // Both fades target tvCardName. The consumption fade runs at once (250 ms out, 250 ms in),
        // and the card-name fade begins 3000 ms after the set starts, replacing the consumption
        // text.
        Animator consumptionAnimator = createFadeTextAnimator(tvCardName, consumption);
        Animator cardNameAnimator = createFadeTextAnimator(tvCardName, cardName);
        cardNameAnimator.setStartDelay(3000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(consumptionAnimator, cardNameAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                DetectManager detectManager = DetectManager.InstanceHolder.instance;
                if (detectManager.isDetectEnabled() && detectManager.supportsDetector(true)) {
                    if (detectManager.legalFrameDetect) {
                        if (!detectManager.isLoading && !detectManager.isSkip) {
                            FrameDetector frameDetector = FrameDetector.InstanceHolder.instance;
                            String eventTag = SystemUtils.buildTag(2, "startChangeBalanceAnim2",
                                    detectManager.pageTag);
                            try {
                                DebugLog.debug("FrameWgtDetector", "beginDetect mDetectTag:"
                                        + frameDetector.detectTag + ",eventTag:" + eventTag);
                                // A non-empty tag means another detection is still open, so this
                                // start is ignored rather than overwriting it.
                                if (!TextUtils.isEmpty(frameDetector.detectTag)) {
                                    DebugLog.debug("FrameWgtDetector",
                                            "beginDetect last detect not-finished, skip this detect");
                                } else {
                                    // Removing the callback before posting it keeps the frame
                                    // counter from being registered twice with the Choreographer.
                                    Choreographer.getInstance().removeFrameCallback(frameDetector.frameCounter);
                                    Choreographer.getInstance().postFrameCallback(frameDetector.frameCounter);
                                    FrameDetector.FrameCounter frameCounter = frameDetector.frameCounter;
                                    // Counters are reset and the start time is captured so that
                                    // onAnimationEnd measures only this run.
                                    frameCounter.frames = 0;
                                    frameCounter.totalFrameDuration = 0L;
                                    frameDetector.startTime = System.nanoTime();
                                    frameDetector.detecting = true;
                                    // onAnimationEnd compares its own tag against this stored one
                                    // to pair the two callbacks.
                                    frameDetector.detectTag = eventTag;
                                }
                            } catch (Exception e) {
                                DebugLog.error("FrameWgtDetector", "beginDetect error:" + e);
                            }
                        } else {
                            DebugLog.warn("DetectManager", "frameDetectBegin skipped for loading:"
                                    + detectManager.isLoading + ",skip:" + detectManager.isSkip);
                        }
                    } else {
                        // When the frame-detect state is illegal, an event is recorded through the
                        // collector if the collector has a map key and is enabled; otherwise only
                        // the parameters are logged.
                        DebugLog.error("DetectManager", "frameDetectBegin illegal frame-detect detectTag:"
                                + "startChangeBalanceAnim2");
                        FFPMCollector ffpmCollector = detectManager.ffpmCollector;
                        if (ffpmCollector != null) {
                            DetectParam detectParam = detectManager.detectParam;
                            if (ffpmCollector.hasMapKey && ffpmCollector.enabled) {
                                FFPMBuilder builder = ffpmCollector.buildEvent(detectParam, detectParam.mapKey);
                                // The reason is the map key with the suffix _1, and the animation
                                // name goes in extra-data slot 1.
                                builder.setReason(detectParam.mapKey + "_1");
                                builder.setExData(1, "startChangeBalanceAnim2");
                                builder.buildAndRecord();
                            } else {
                                DebugLog.error("FFPMCollectManager", "reportBackgroundAnimation error dtParam:"
                                        + detectParam.moduleId + "," + detectParam.mapKey
                                        + ",mFFPMClazz:" + ffpmCollector.mFFPMClazz);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DetectManager detectManager = DetectManager.InstanceHolder.instance;
                // End checks support with false and does not repeat the legality, loading or skip
                // checks; pairing with start rests on the tag comparison below.
                if (detectManager.isDetectEnabled()) {
                    if (!detectManager.supportsDetector(false)) {
                        DebugLog.warn("DetectManager", "frameDetectEnd unSupportDetector");
                    } else {
                        FrameDetector frameDetector = FrameDetector.InstanceHolder.instance;
                        String eventTag = SystemUtils.buildTag(2, "startChangeBalanceAnim2",
                                detectManager.pageTag);
                        boolean debugDetect = detectManager.debugDetect;
                        DebugLog.debug("FrameWgtDetector", "endDetect animDuration:"
                                + frameDetector.animDuration / 1000L + ",eventTag:" + eventTag
                                + ",mDetectTag:" + frameDetector.detectTag);
                        // The tag is rebuilt from the same arguments as at start. If it differs
                        // from the stored tag, this measurement is discarded.
                        if (!eventTag.equals(frameDetector.detectTag)) {
                            DebugLog.debug("FrameWgtDetector",
                                    "endDetect not match with beginDetect, skip this detect");
                            // The unmatched measurement is dropped, so the next start can begin.
                            frameDetector.detecting = false;
                            frameDetector.detectTag = "";
                        } else {
                            frameDetector.detecting = false;
                            // The duration is in nanoseconds, and dividing by 1000 gives
                            // microseconds, so the window below runs from 200 ms to just under 3
                            // s.
                            long duration = System.nanoTime() - frameDetector.startTime;
                            frameDetector.animDuration = duration;
                            long durationMicros = duration / 1000L;
                            // 只统计200ms到3s之间的动画
                            if (durationMicros >= 200000L && durationMicros < 3000000L) {
                                int frameRatio;
                                if (duration == 0L) {
                                    frameRatio = 100;
                                } else {
                                    // The ratio is the percentage of elapsed time covered by
                                    // counted frame durations. For example, 350,000,000 ns of
                                    // frames over a 500,000,000 ns run gives 70.
                                    frameRatio = Math.round(
                                            frameDetector.frameCounter.totalFrameDuration * 100.0F / duration);
                                }
                                DebugLog.debug("FrameWgtDetector", "reportDetectIfNeeded animDurationNano:"
                                        + frameDetector.animDuration
                                        + ",mTotalFrameDuration:" + frameDetector.frameCounter.totalFrameDuration
                                        + ",frameRatio:" + frameRatio
                                        + ",frames:" + frameDetector.frameCounter.frames
                                        + ",debugDetect:" + debugDetect);
                                // The ratio is capped at 100. A ratio from 1 to 79 is reported,
                                // and any ratio is reported when debugDetect is set.
                                int ratio = Math.min(100, frameRatio);
                                if (ratio > 0 && ratio < 80 || debugDetect) {
                                    String packageName = DetectManager.InstanceHolder.instance.packageName;
                                    int detectorId = CompatUtils.getBoostVersion();
                                    DebugLog.debug("DetectReporter", "reportFrameDetect--->packageName:"
                                            + packageName + ",detectorId:" + detectorId);
                                    CompatUtils.postBoostRecord(packageName, detectorId, ratio, 8333.333F);
                                }
                            }
                            // Clearing the tag lets the next onAnimationStart begin a new
                            // measurement.
                            frameDetector.detectTag = "";
                        }
                    }
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Builds a 500 ms cross-fade that swaps the text of textView: it fades to transparent in 250
     * ms, sets newText, then fades back in over 250 ms. The returned set is not started.
     */
    public static Animator createFadeTextAnimator(TextView textView, String newText) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1, 0);
        fadeOut.setDuration(250);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text changes only at the end of the fade-out, so the swap happens while the
                // view is invisible.
                if (textView != null) {
                    textView.setText(newText);
                }
            }
        });
        if (blurEnabled) {
            fadeOut.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                // Blur grows as alpha falls: alpha 1 gives radius 0, alpha 0.5 gives 10, and alpha
                // 0 gives 20.
                float radius = (1 - value) * 20;
                textView.setRenderEffect(
                        RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
            });
        }

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0, 1);
        fadeIn.setDuration(250);
        if (blurEnabled) {
            fadeIn.addUpdateListener(animation -> {
                float value = (float) animation.getAnimatedValue();
                // Here alpha rises from 0 to 1, so the blur shrinks from 20 back to 0 and the view
                // ends unblurred.
                float radius = (1 - value) * 20;
                textView.setRenderEffect(
                        RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
            });
        }

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(fadeOut, fadeIn);
        return set;
    }
}
