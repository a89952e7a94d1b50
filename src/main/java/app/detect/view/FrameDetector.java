/*
 * Counts frames through a Choreographer frame callback and adds up the frame interval for each
 * one. FrameCounter is the callback: on every frame it adds one to frames and adds the value of
 * Choreographer's mFrameIntervalNanos field. That field is found by reflection and cached in
 * choreographerClass and frameIntervalField. The callback then re-posts itself while the outer
 * detecting flag is true, so clearing that flag ends the chain after the current frame.
 */
package app.detect.view;

import android.view.Choreographer;

import app.util.debug.DebugLog;

import java.lang.reflect.Field;

/**
 * Frame callback based detector, uses Choreographer.FrameCallback.
 */
public final class FrameDetector {
    public final FrameCounter frameCounter = new FrameCounter();
    public Class<?> choreographerClass;
    public long startTime = 0;
    public boolean detecting = false;
    public Field frameIntervalField;
    public long animDuration;
    public String detectTag = "";

    public class FrameCounter implements Choreographer.FrameCallback {
        public int frames = 0;
        public long totalFrameDuration = 0;

        @Override
        public void doFrame(long frameTimeNanos) {
            // frameTimeNanos is not used, so the total grows by the field's interval and not by
            // the measured time between frames; for example, three frames at 16,666,666 ns add
            // 49,999,998.
            frames++;
            long interval;
            // Read the frame interval from Choreographer's hidden field
            try {
                if (choreographerClass == null) {
                    choreographerClass = Class.forName("android.view.Choreographer");
                }
                if (frameIntervalField == null) {
                    frameIntervalField = choreographerClass.getDeclaredField("mFrameIntervalNanos");
                    frameIntervalField.setAccessible(true);
                }
                Object value = frameIntervalField.get(Choreographer.getInstance());
                if (value instanceof Long) {
                    interval = ((Long) value).longValue();
                } else {
                    interval = 0;
                }
            } catch (Exception e) {
                DebugLog.error("FrameWgtDetector", "getFrameIntervalNanos", e);
                // A failed lookup adds zero, but the frame has already been counted.
                interval = 0;
            }
            totalFrameDuration += interval;
            try {
                if (detecting) {
                    Choreographer.getInstance().postFrameCallback(frameCounter);
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("doFrame Detect error:");
                sb.append(e);
                DebugLog.info("FrameWgtDetector", sb.toString());
            }
        }
    }

    public static final class InstanceHolder {
        public static final FrameDetector instance = new FrameDetector();
    }
}
