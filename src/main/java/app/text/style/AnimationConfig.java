package app.text.style;

/**
 * Mutable globals; a span reads the curve only when it is constructed.
 */
public class AnimationConfig {
    /**
     * Time duration
     */
    public static long durationMillis = 200L;
    /**
     * Control points (x1, y1, x2, y2) for the cubic path interpolator.
     */
    public static float[] curveControlPoints = new float[] { 0.14F, 0.45F, 0.74F, 0.32F };
}
