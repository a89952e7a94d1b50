/*
 * Converts a duration and damping ratio into a spring parameter, with small helpers for decay and
 * square root.
 */
package app.brineria.util;

public class SpringMath {

    /**
     * 2π divided by ln 2, about 6.283 / 0.693 ≈ 9.06, used as the numerator for critical damping.
     */
    public static final float SPRING_FACTOR = ((float)((2 * Math.PI) / Math.log(2D)));

    public static float decayFactor(float decay){
        // Decay 0 gives 1 and decay 1 gives 0.5.
        return 1.0f / (decay + 1.0f);
    }

    /**
     * 根据阻尼比和动画时长，计算弹簧参数
     *
     * @param tm            动画时长
     * @param dampingRatio  阻尼比，0-1
     */
    public static float durationToSpring(float tm, float dampingRatio) {
        float k;
        // Ratios above 1 throw; exactly 1 gives SPRING_FACTOR / tm; below 1 gives ln(ζ /
        // (√(1−ζ²)·0.001)) / (ζ·tm). Example: ζ = 0.6 and tm = 1 give √0.64 = 0.8, then 0.6 /
        // 0.0008 = 750, and ln 750 ≈ 6.62, so k ≈ 11.0.
        if (dampingRatio > 1) {
            throw new IllegalArgumentException(
                    "duration convert to spring, param dampingRatio must not be greater than 1!");
        } else if (dampingRatio == 1) {
            // 临界阻尼
            k = SPRING_FACTOR / tm;
        } else {
            // 欠阻尼
            k = (float)(Math.log(dampingRatio / (squareRoot(1 - dampingRatio * dampingRatio) * 0.001)) / (dampingRatio * tm));
        }
        return k;
    }

    public static float squareRoot(float f){
        return (float) Math.sqrt(f);
    }

}
