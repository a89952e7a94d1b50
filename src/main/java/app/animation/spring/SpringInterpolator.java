/*
 * Maps an animation fraction to a spring position by stepping a SpringSimulation forward over the
 * time that the change in fraction stands for. The first call of a run, and any call where the
 * direction flips, seeds springState from the start and end values and estimates the total
 * duration once. Every later call turns the fraction delta into milliseconds and advances
 * springState from the state the previous call left, so results depend on the order of calls. A
 * fraction at or beyond either endpoint returns that endpoint's value exactly and clears started,
 * so the next call seeds a new run.
 */
package app.animation.spring;

import android.util.Log;
import android.view.animation.Interpolator;
import physics.spring.SpringSimulation;
import physics.spring.SpringState;
import app.brineria.util.SpringMath;
import app.brineria.util.BrineRiaLog;

public class SpringInterpolator implements Interpolator {

  /**
   * Created by the constructor for all three accepted spring types, so it is never null once
   * construction succeeds.
   */
  public SpringSimulation springModel;

  /**
   * Bounds that every computed position is clamped into; the defaults span the whole float range.
   */
  public float maxValue = Float.MAX_VALUE;
  public float minValue = -Float.MAX_VALUE;
  public boolean started = false;

  public float currentEnd = Float.MAX_VALUE;

  public SpringState springState = new SpringState();

  public float startValue = 0.0f;
  public float endValue = 1.0f;
  public float startVelocity = 0.0f;
  public boolean usePercent = false;
  /**
   * Set at each seeding to 1 / (endValue - startValue), which turns a position into a fraction of
   * the range.
   */
  public float percentScale = -1f;
  public boolean allowOvershoot = true;

  /**
   * The fraction from the previous call, used both to detect reverse motion and to size each time
   * step.
   */
  public float lastFraction = 0f;
  public float estimatedDuration = 0f;

  /**
   * Float.MAX_VALUE means no pending turn; otherwise the next step is split in two around this
   * target.
   */
  public float turnPoint = Float.MAX_VALUE;

  public boolean directionChanged = false;

  // reverse state
  public boolean lastReverse = false;

  /**
   * Milliseconds added to the estimated duration when it is first computed.
   */
  public float durationOffset = 0;

  // Constant used to estimate the critically damped duration.
  public float criticalDurationConstant = 9.232803f;

  /**
   * Type 0 takes stiffness and damping ratio, type 1 duration and bounce, and type 2 tension and
   * friction, with damping ratio friction / (2 * sqrt(tension)). Any other type, or a non-positive
   * first parameter, or a negative second one, throws.
   */
  public SpringInterpolator(
        float startValue,
        float endValue,
        float springParam,
        float dampingParam,
        int springType) {
    switch (springType) {
      case 1:  // duration set
        springModel = new SpringSimulation();
        if (springParam <= 0) {
          throw new IllegalArgumentException("Spring duration constant must be positive.");
        }
        if (dampingParam < 0) {
          throw new IllegalArgumentException("Spring bounce must be non-negative");
        }
        springModel.dampingRatio = SpringMath.decayFactor(dampingParam);
        springModel.naturalFrequency =
            SpringMath.durationToSpring(springParam, (float) springModel.dampingRatio);
        springModel.inInitialPhase = false;
        springModel.initialized = false;
        springModel.switchTime = Long.MAX_VALUE;
        break;
      case 2:  // rebound set
        springModel = new SpringSimulation();
        if (springParam <= 0) {
          throw new IllegalArgumentException("Rebound tension constant must be positive.");
        }
        if (dampingParam < 0) {
          throw new IllegalArgumentException("Rebound friction must be non-negative");
        }
        springModel.naturalFrequency = SpringMath.squareRoot(springParam);
        springModel.dampingRatio = dampingParam / ((float) Math.sqrt(springParam) * 2.0f);
        springModel.inInitialPhase = false;
        springModel.initialized = false;
        springModel.switchTime = Long.MAX_VALUE;
        break;
      case 0:  // spring set
        springModel = new SpringSimulation();
        if (springParam <= 0) {
          throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        if (dampingParam < 0) {
          throw new IllegalArgumentException("Damping ratio must be non-negative");
        }
        springModel.naturalFrequency = Math.sqrt(springParam);
        springModel.dampingRatio = dampingParam;
        springModel.inInitialPhase = false;
        springModel.initialized = false;
        springModel.switchTime = Long.MAX_VALUE;
        break;
      default:
        throw new IllegalArgumentException("springType must be one of the TYPE_SPRING, " +
            "TYPE_DURATION, TYPE_REBOUND constants!");
    }
    this.startValue = startValue;
    this.started = false;
    this.endValue = endValue;
    this.estimatedDuration = 0;
  }

  @Override
  public float getInterpolation(float timePass) {
    boolean reverse = false;
    // Only fractions strictly inside (0, 1) can count as reverse, so an endpoint call always has
    // reverse false.
    if (!(timePass <= 0.0f || timePass >= 1.0f) && timePass < lastFraction) {
      // Moving backwards inside the range means the animation runs in reverse.
      reverse = true;
    }
    // Detect a change of direction since the previous frame.
    directionChanged = reverse != lastReverse;
    lastReverse = reverse;

    if (!started || directionChanged) {
      // The run is refused only when both values are exactly zero.
      if (startValue == 0f && endValue == 0f) {
        throw new IllegalArgumentException("Spring start value and end value are disable.");
      }
      BrineRiaLog.debug(
          "SpringInterpolator",
          "initInterpolation: mStartValue"
              + startValue
              + ", mEndValue:"
              + endValue
              + ", mStartVelocity:"
              + startVelocity
              + ", mLastReverse:"
              + lastReverse
              + ", mDirectionChanged:"
              + directionChanged);

      // When reversed, the spring runs from the end value back to the start value.
      if (reverse) {
        springState.offset = endValue;
        currentEnd = startValue;
      } else {
        springState.offset = startValue;
        currentEnd = endValue;
      }
      if (directionChanged) {
        turnPoint = currentEnd;
      }
      springState.velocity = startVelocity;
      springModel.absoluteVelocity = allowOvershoot;
      springModel.finalPosition = currentEnd;
      springModel.initialized = false;
      // The simulation's finalPosition and flags are set first because this velocity update runs
      // against that model state.
      this.springState.velocity =
          (float)
              springModel.updateVelocity(
                  startValue, springState.velocity);
      percentScale = 1f / (endValue - startValue);
      // Seeding records the current fraction, so the call that seeds advances the spring by zero
      // time.
      lastFraction = timePass;
      // The duration is worked out only while it is still 0, so it stays fixed for later runs;
      // when the model is flagged uninitialized it remains 0 and is retried on the next seeding.
      if (estimatedDuration == 0) {
        float duration = 0f;
        boolean uninitialized = false;
        if (springModel != null) {
          if (springModel.inInitialPhase) {
            long reboundTime;
            if (springModel.switchTime == Long.MAX_VALUE) {
              reboundTime = springModel.computeSwitchTime();
              springModel.switchTime = reboundTime;
            } else {
              reboundTime = 0L;
            }
            float reboundDamping = (float) springModel.postDampingRatio;
            float reboundFrequency = (float) springModel.postNaturalFrequency;
            // The rebound part uses the underdamped settle formula with the post-switch damping
            // ratio and natural frequency, scaled to milliseconds and truncated to a whole number.
            duration = reboundTime
                + (long) (Math.log(1000f / (float) Math.sqrt(1 - reboundDamping * reboundDamping))
                    / (reboundDamping * reboundFrequency) * 1000.0);
          } else {
            float damping = (float) springModel.dampingRatio;
            float frequency = (float) springModel.naturalFrequency;
            if (damping <= 0 || frequency <= 0) {
              BrineRiaLog.error("SpringInterpolator", "Uninitialized spring model");
              uninitialized = true;
            } else if (damping < 1) {
              // Time for the underdamped envelope to fall to 1/1000, in milliseconds. For example,
              // damping ratio 0.5 and frequency sqrt(1500), about 38.73, give ln(1000 / 0.866) /
              // 19.37, about 0.364 s, which is 364 ms.
              duration = (float) (Math.log(1000f / (float) Math.sqrt(1 - damping * damping))
                  / (damping * frequency)) * 1000f;
            } else if (damping == 1) {
              // With frequency 38.73 this gives about 238 ms.
              duration = criticalDurationConstant / frequency * 1000f;
            } else {
              // Overdamped: time for the slower root's term to drop to 1/1000, scaled by 1000.
              float root = (float) Math.sqrt(damping * damping - 1);
              duration = (float) (Math.log(1000f * (damping + root) / (2 * root))
                  / ((damping - root) * frequency)) * 1000f;
            }
          }
        }
        if (uninitialized) {
          estimatedDuration = 0f;
        } else {
          estimatedDuration = duration + durationOffset;
          String message = "estimateDuration is :" + estimatedDuration;
          if (BrineRiaLog.debugLogEnabled) {
            Log.i("VAnimation-SpringInterpolator", message);
          }
        }
      }
      started = true;
    }

    // The absolute value lets reverse frames advance time too. For example, with an estimate of
    // 364 ms, going from fraction 0.25 to 0.30 gives 0.05 * 364 = 18.2, truncated to 18 ms.
    long elapsedTime = (long) (Math.abs(timePass - lastFraction) * estimatedDuration);
    lastFraction = timePass;
    float currentPosition = springState.offset;
    float currentVelocity = springState.velocity;
    boolean finished = Math.abs(currentVelocity) < 0.0 &&
                Math.abs(currentPosition - (float) springModel.finalPosition) < 0.0;

    if (finished) {
      springState.offset = (float) springModel.finalPosition;
      springState.velocity = 0f;
    } else {
      // When changes direction, calculate the position of this change.
      if (turnPoint != Float.MAX_VALUE) {
        // Two steps: the first half runs toward the current target, then the target is
        // switched to the turn point for the second half.
        long measureTime = elapsedTime / 2;
        // Integer halving drops an odd millisecond: 19 ms runs as two steps of 9 ms.
        SpringState mid =
            springModel.getPositionAndVelocity(
                springState.offset,
                springState.velocity,
                measureTime);
        // The second half of the step runs toward the turn point from the midpoint state.
        springModel.finalPosition = turnPoint;
        springState =
            springModel.getPositionAndVelocity(
                mid.offset, mid.velocity, measureTime);
        // Clearing the turn point means later frames take the one-step path until the direction
        // flips again.
        turnPoint = Float.MAX_VALUE;
      } else {
        // One step operation
        springState =
            springModel.getPositionAndVelocity(
                springState.offset,
                springState.velocity,
                elapsedTime);
      }
      // Clamp the position into [minValue, maxValue].
      springState.offset = Math.min(springState.offset, maxValue);
      // Only the position is clamped; the velocity keeps whatever value the simulation returned.
      springState.offset = Math.max(springState.offset, minValue);
    }

    if (timePass <= 0f || timePass >= 1f) {
      // when ends, reset status
      started = false;
      // Because reverse is false at the endpoints, this reduces to startValue for fractions at or
      // below 0 and endValue for fractions at or above 1.
      float result = (reverse ? !(timePass >= 1f) : timePass <= 0f) ? startValue : endValue;
      BrineRiaLog.debug("SpringInterpolator", "fraction: " + timePass + ", Endpoints actual value =" + result);
      return result;
    }

    // For example, a start of 100, an end of 200 and a position of 150 give (150 - 100) * 0.01 =
    // 0.5.
    if (usePercent) {
      BrineRiaLog.debug("SpringInterpolator", "fraction: " + timePass + ", percent value =" + (springState.offset - startValue) * percentScale);
      return (springState.offset - startValue) * percentScale;
    } else {
      BrineRiaLog.debug("SpringInterpolator", "fraction: " + timePass + ", actual value =" + springState.offset);
      return springState.offset;
    }
  }
}
