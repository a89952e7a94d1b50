package b.c.c.a.animation;

import app.widget.compat.PopupWidgetCompat;

/**
 * A throttle to control update frequency based on a target frame rate.
 */
public class FrameThrottle {

  /** Interval (ms) between allowed updates, computed from the frame limit. */
  public final int intervalMillis;
  /**
   * -1 lets the first frame through.
   */
  public long nextTickMillis = -1;

  public FrameThrottle() {
    float frameLimit = PopupWidgetCompat.CompatUtils.getFrameLimit();
    // A limit of 60 gives 1000 / 60 = 16 ms after truncation.
    intervalMillis = (int) (1000.0f / frameLimit);
  }
}
