/*
 * Checks SpringFormulaInterpolator, and in one case SpringInterpolator, against damped-spring
 * behaviour: settling near the end value, a velocity that matches the change in position,
 * repeatable curves with an absolute initial velocity, overdamped motion, and the switch to a
 * rebound spring. The tests read and set fields such as mVelocity, mTotalDuration and mReboundTime
 * directly, which is why they live in the interpolators' package.
 */
package app.animation.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The spring interpolators follow a damped spring from the start to the end value over their
 * estimated duration: stiffness 1500 (omega about 38.73) with the damping ratio given.
 */
@RunWith(RobolectricTestRunner.class)
public class SpringFollowsDampedMotionTest {

    /**
     * Fixes the range at 0 to 1 and the stiffness at 1500, so only the damping ratio varies
     * between the tests that use it.
     */
    private static SpringFormulaInterpolator spring(float dampingRatio) {
        return new SpringFormulaInterpolator(0f, 1f, 1500f, dampingRatio, 0);
    }

    @Test
    public void defaultSpringKeepsMovingUntilItNearsTheEnd() {
        SpringFormulaInterpolator spring = spring(0.5f);
        // Feeds earlier fractions in increasing order before 0.5 is read; with float steps the
        // loop stops after about 0.4, well short of 0.45.
        for (float fraction = 0.1f; fraction < 0.45f; fraction += 0.1f) {
            spring.getInterpolation(fraction);
        }
        // Halfway through, the envelope has fallen to about 3% of the range.
        assertEquals(1f, spring.getInterpolation(0.5f), 0.05f);
    }

    @Test
    public void velocityIsTheRateOfThePositionChange() {
        SpringFormulaInterpolator spring = spring(0.5f);
        float before = spring.getInterpolation(0.2f);
        // Read right after the call at 0.2, so it holds the velocity at that fraction.
        float velocity = spring.mVelocity;
        float after = spring.getInterpolation(0.201f);
        // A step of 0.001 in fraction times mTotalDuration gives the time step, making rate a
        // finite-difference velocity; only magnitudes are compared, within 5% of the rate.
        float rate = (after - before) / (0.001f * spring.mTotalDuration);
        assertEquals(Math.abs(rate), Math.abs(velocity), 0.05f * Math.abs(rate));
    }

    @Test
    public void absoluteInitialVelocityGivesTheSameCurveOnEveryRun() {
        SpringFormulaInterpolator spring = new SpringFormulaInterpolator(0f, 2f, 1500f, 0.5f, 0);
        // With relative velocity off, the value 5 is used as given. The test expects going back to
        // fraction 0 to start the same curve again, so the second reading at 0.1 matches the first
        // within 1e-6.
        spring.mUseRelativeVelocity = false;
        spring.mInitialVelocity = 5f;
        spring.getInterpolation(0f);
        float first = spring.getInterpolation(0.1f);
        spring.getInterpolation(1f);
        spring.getInterpolation(0f);
        assertEquals(first, spring.getInterpolation(0.1f), 1e-6f);
    }

    @Test
    public void overdampedSpringMovesOverItsEstimatedDuration() {
        SpringFormulaInterpolator spring = spring(1.5f);
        // With a damping ratio of 1.5, the formula spring at half its duration must be past 0.9
        // yet still below 1, so it approaches without overshooting.
        float value = spring.getInterpolation(0.5f);
        assertTrue("value " + value, value > 0.9f && value < 1f);

        // Same parameters for the stepped interpolator, fed one earlier frame at 0.1 and held to a
        // looser bound of 0.5 to 1.
        SpringInterpolator stepped = new SpringInterpolator(0f, 1f, 1500f, 1.5f, 0);
        stepped.getInterpolation(0.1f);
        value = stepped.getInterpolation(0.5f);
        assertTrue("value " + value, value > 0.5f && value < 1f);
    }

    @Test
    public void reboundContinuesFromThePositionReachedAtTheReboundPoint() {
        SpringFormulaInterpolator spring = spring(0.5f);
        spring.mReboundEnabled = true;
        spring.mReboundDampingRatio = 0.2f;
        spring.getInterpolation(0.01f);
        // mReboundTime is only read after the first call at 0.01, and the division turns it into a
        // fraction of the run.
        float reboundFraction = spring.mReboundTime / spring.mTotalDuration;
        float before = spring.getInterpolation(reboundFraction - 0.002f);
        float after = spring.getInterpolation(reboundFraction + 0.002f);
        // At the first overshoot the spring is at rest, about 16% past the end.
        assertEquals(1.16f, before, 0.01f);
        // The readings just before and just after the rebound point must agree, so the position
        // carries over when the 0.2 damping ratio takes over.
        assertEquals(before, after, 0.01f);
    }

    @Test
    public void criticallyDampedReboundSettlesAtTheEnd() {
        SpringFormulaInterpolator spring = spring(0.5f);
        spring.mReboundEnabled = true;
        // A ratio of 1 for the rebound part is critically damped, so by about fraction 0.9 the
        // value must sit at 1 within 0.01.
        spring.mReboundDampingRatio = 1f;
        float value = 0f;
        for (float fraction = 0.1f; fraction < 0.95f; fraction += 0.1f) {
            value = spring.getInterpolation(fraction);
        }
        assertEquals(1f, value, 0.01f);
    }
}
