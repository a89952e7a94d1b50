package app.animation.spring;

import android.view.animation.Interpolator;
import app.brineria.util.SpringMath;
import app.brineria.util.BrineRiaLog;

import java.util.HashMap;

/**
 * Interpolator that evaluates the closed-form damped-spring solution at mTotalDuration * fraction
 * instead of stepping a simulation. Each fraction's result is cached until the next reset at
 * fraction 0 or 1.
 */
public class SpringFormulaInterpolator implements Interpolator {

  private static final String TAG = "SpringFormulaInterpol";

  // Factors used to derive the finish thresholds from the mass.
  private static final float VELOCITY_RATIO = 62.5f;
  private static final float THRESHOLD_RATIO = 0.75f;

    // Parameters defining the spring motion.
  public float mMass = 1.0E-4f;

  /**
   * Holds the natural angular frequency, the square root of the stiffness constant, and the
   * formulas use it directly as omega. The default matches a stiffness of 1500, about 38.73.
   */
  public float mNaturalFrequency = (float) Math.sqrt(1500);

  public float mDampingRatio = 0.5f;

  public float mReboundNaturalFrequency = (float) Math.sqrt(1500);

  public float mReboundDampingRatio = 0.5f;

  public boolean mReboundEnabled = false;

  // Characteristic roots and damped frequencies of the spring equation.
  public float mOverdampedRootA;
  public float mOverdampedRootB;
  public float mUnderdampedFrequency;

  public float mReboundOverdampedRootA;
  public float mReboundOverdampedRootB;
  public float mReboundUnderdampedFrequency;

  /**
   * With the default mass of 1e-4 these are 7.5e-5 and about 0.0047; setMass keeps them in step
   * with the mass.
   */
  public float mPositionThreshold = ((mMass * THRESHOLD_RATIO));
  public float mVelocityThreshold = VELOCITY_RATIO * (mMass * THRESHOLD_RATIO);

  public float mStartValue = 0f;
  public float mEndValue = 1f;

  /**
   * The difference between mEndValue and mStartValue.
   */
  public float mDisplacementRange = Float.MAX_VALUE;

  /**
   * Current position.
   */
  public float mPosition = Float.MAX_VALUE;

  /**
   * Current velocity.
   */
  public float mVelocity = Float.MAX_VALUE;

  /**
   * The relative initial velocity.
   */
  public float mInitialVelocity = 0f;

  public boolean mInitialized = false;

  public float mTotalDuration = 0;

  public float mAngularFrequency;

  public boolean mUseRelativeVelocity = true;

  public float mCurrentDampingRatio;

  public float mCurrentRootA;

  public float mCurrentRootB;

  public float mCurrentDampedFrequency;

  /**
   * Displacement and initial velocity the formulas start from: the run's own, then the state at
   * the rebound point once the rebound spring takes over.
   */
  public float mCurrentDisplacement;

  public float mCurrentInitialVelocity;

  public boolean mReboundTriggered = false;

  /**
   * Float.MAX_VALUE means not computed yet; an init with rebound enabled replaces it with the
   * damped half period.
   */
  public float mReboundTime = Float.MAX_VALUE;

  /**
   * Keyed by the boxed fraction, so only an exactly repeated fraction hits the cache.
   */
  public HashMap<Float, Float> mValueCache = new HashMap<>();

  public SpringFormulaInterpolator(float startValue, float endValue, float springParam,
        float dampingParam, int springType) {
      // The meaning of the two numeric arguments depends on springType: 0 takes stiffness and
      // damping ratio, 1 duration and bounce, 2 tension and friction. Any other value throws.
      switch (springType) {
        case 1:  // duration set
          if (springParam <= 0) {
            throw new IllegalArgumentException("duration constant must be positive.");
          }
          if (dampingParam < 0) {
            throw new IllegalArgumentException("bounce must be non-negative");
          }
          mDampingRatio = SpringMath.decayFactor(dampingParam);
          mNaturalFrequency = SpringMath.durationToSpring(springParam, mDampingRatio);
          break;
        case 2:  // rebound set
          if (springParam <= 0) {
            throw new IllegalArgumentException("tension constant must be positive.");
          }
          if (dampingParam < 0) {
            throw new IllegalArgumentException("friction must be non-negative");
          }
          mNaturalFrequency = SpringMath.squareRoot(springParam);
          // Friction over twice the square root of tension: tension 1500 and friction 38.73 give a
          // ratio of 0.5.
          mDampingRatio = dampingParam / (2.f * (float) Math.sqrt(springParam));
          break;
        case 0:  // spring set
          if (springParam <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
          }
          if (dampingParam < 0) {
            throw new IllegalArgumentException("Damping ratio must be non-negative");
          }
          mNaturalFrequency = (float) Math.sqrt(springParam);
          mDampingRatio = dampingParam;
          break;
        default:
          throw new IllegalArgumentException("springType must be one of the TYPE_SPRING, " +
              "TYPE_DURATION, TYPE_REBOUND constants!");
      }
      mInitialized = false;
      mTotalDuration = 0;
      mReboundTime = Float.MAX_VALUE;
      mStartValue = startValue;
      mEndValue = endValue;
  }

  /**
   * NaN counts as equal to NaN, and values within an absolute 1e-6 count as equal regardless of
   * magnitude.
   */
  public static boolean isNearlyEqual(float a, float b) {
      if (Float.isNaN(a) && Float.isNaN(b)) {
          return true;
      }
      if (Float.isNaN(a) || Float.isNaN(b)) {
          return false;
      }
      if (a == b) {
          return true;
      }
      if (Math.abs(a - b) < Math.abs(1E-6f)) {
          return true;
      }
      return false;
  }

  @Override
  public float getInterpolation(float timePass) {
    // Runs on the first call and again after every call at fraction 0 or 1, so each run starts
    // from fresh roots and a cleared cache.
    if (!mInitialized) {
      if (mStartValue == Float.MAX_VALUE && mEndValue == Float.MAX_VALUE) {
        throw new IllegalArgumentException("Spring start value and end value are disable.");
      }
      if (mValueCache != null) {
        mValueCache.clear();
      }

      // Roots are needed only above a ratio of 1 and the damped frequency only below 1; exactly 1
      // needs neither. Both roots are negative, so both terms decay.
      if (mDampingRatio > 1) {
        mOverdampedRootA = (float) (-mDampingRatio * mNaturalFrequency + mNaturalFrequency
           * Math.sqrt(mDampingRatio * mDampingRatio - 1));
        mOverdampedRootB = (float) (-mDampingRatio * mNaturalFrequency - mNaturalFrequency
           * Math.sqrt(mDampingRatio * mDampingRatio - 1));
      } else if (mDampingRatio >= 0 && mDampingRatio < 1) {
        mUnderdampedFrequency =
            (float) (mNaturalFrequency * Math.sqrt(1 - mDampingRatio * mDampingRatio));
      }

      mDisplacementRange = mEndValue - mStartValue;
      mPosition = mStartValue;

      // A duration already set is kept and only a zero duration is re-estimated. An estimate of 0
      // maps every fraction to time 0.
      if (isNearlyEqual(mTotalDuration, 0)) {
        mTotalDuration = estimateDuration();
      }

      mAngularFrequency = mNaturalFrequency;

      mCurrentDampingRatio = mDampingRatio;
      mCurrentRootA = mOverdampedRootA;
      mCurrentRootB = mOverdampedRootB;
      mCurrentDampedFrequency = mUnderdampedFrequency;
      mCurrentDisplacement = mDisplacementRange;
      mCurrentInitialVelocity = mInitialVelocity;

      // Rebound switches at the first crossing of an oscillation, which overdamped or critically
      // damped springs never reach.
      if (mReboundEnabled && (mCurrentDampingRatio >= 1)) {
        // Disable rebounds - only valid for underdamped springs.
        mReboundEnabled = false;
      }

      if (mReboundEnabled) {
        if (isNearlyEqual(mReboundTime, Float.MAX_VALUE)) {
          mReboundTime = computeDampedHalfPeriod();
        }
        if ((mReboundDampingRatio) > 1) {
          mReboundOverdampedRootA = (float) (-mReboundDampingRatio * mReboundNaturalFrequency
             + mReboundNaturalFrequency * Math.sqrt(mReboundDampingRatio * mReboundDampingRatio - 1));
          mReboundOverdampedRootB = (float) (-mReboundDampingRatio * mReboundNaturalFrequency
              - mReboundNaturalFrequency * Math.sqrt(mReboundDampingRatio * mReboundDampingRatio - 1));
        } else if ((mReboundDampingRatio >= 0) && (mReboundDampingRatio < 1)) {
          mReboundUnderdampedFrequency =
              (float) (mReboundNaturalFrequency
                  * Math.sqrt(1 - mReboundDampingRatio * mReboundDampingRatio));
        }
        mReboundTriggered = false;
      }

      // Scale the initial velocity by the displacement range when mUseRelativeVelocity is off.
      if (mInitialVelocity != 0f) {
        if (mDisplacementRange == 0) {
          BrineRiaLog.warn(TAG, "The displacement is 0, Please check the parameters!");
        } else if (!mUseRelativeVelocity) {
          mCurrentInitialVelocity *= mDisplacementRange;
        }
      }
      mInitialized = true;
    }

    if (mValueCache.containsKey(timePass)) {
      float cachePosition = mValueCache.get(timePass);
      BrineRiaLog.debug(TAG, "fraction: " + timePass + ", cache value =" + cachePosition);
      return cachePosition;
    }

    // If the spring has settled, stop the motion.
    boolean finished = Math.abs(mVelocity) < mVelocityThreshold &&
                Math.abs(mEndValue - mPosition) < mPositionThreshold;
    // The settle test uses the position and velocity left by the previous call. mVelocity starts
    // at Float.MAX_VALUE, so the first evaluation never counts as settled. Once settled, later
    // fractions keep the same position until an endpoint resets it.
    if (finished) {
      mVelocity = 0;
    } else {
      float time = mTotalDuration * timePass;

      if (mReboundEnabled && !mReboundTriggered) {
        // After the first damped half period the motion continues with the rebound spring
        // parameters from the position and velocity reached there, and this happens once per run.
        if (time > mReboundTime) {
          float pow = (float) Math.pow(Math.E, -mDampingRatio * mNaturalFrequency * mReboundTime);
          float cos = (float) Math.cos(mUnderdampedFrequency * mReboundTime);
          float sin = (float) Math.sin(mUnderdampedFrequency * mReboundTime);
          float c2 = (mCurrentInitialVelocity + mDampingRatio * mNaturalFrequency * mDisplacementRange)
              * (1 / mUnderdampedFrequency);
          mCurrentDisplacement = (mDisplacementRange * cos + c2 * sin) * pow;
          mCurrentInitialVelocity = (mUnderdampedFrequency * c2 * cos
              + -mUnderdampedFrequency * mDisplacementRange * sin) * pow
              + -mNaturalFrequency * mDampingRatio * mCurrentDisplacement;
          mAngularFrequency = mReboundNaturalFrequency;
          mCurrentDampingRatio = mReboundDampingRatio;
          mCurrentRootA = mReboundOverdampedRootA;
          mCurrentRootB = mReboundOverdampedRootB;
          mCurrentDampedFrequency = mReboundUnderdampedFrequency;
          mReboundTriggered = true;
        }
      }
      if (mReboundTriggered) {
        // The rebound spring's time starts at the rebound point.
        time -= mReboundTime;
      }

      if (mCurrentDampingRatio > 1) {
        // r and c are chosen so that r + c equals the displacement, which puts the position at
        // mStartValue when time is 0 (at the rebound point's position after a rebound).
        float r = ((mCurrentDisplacement * mCurrentRootB) - mCurrentInitialVelocity)
           / (mCurrentRootB - mCurrentRootA);
        float c = mCurrentDisplacement - r;
        double result = c * Math.pow(Math.E, mCurrentRootB * time)
               + r * Math.pow(Math.E, mCurrentRootA * time);
        mPosition = (float) (mEndValue - result);
        result = c * mCurrentRootB * Math.pow(Math.E, mCurrentRootB * time)
               + r * mCurrentRootA * Math.pow(Math.E, mCurrentRootA * time);
        mVelocity = (float) result;
      } else if (mCurrentDampingRatio == 1) {
        // Exact float comparison: only a ratio of exactly 1 takes the critically damped branch.
        float pow = (float) Math.pow(Math.E, -mAngularFrequency * time);
        float c1 = mCurrentDisplacement;
        float c2 = mCurrentInitialVelocity + mAngularFrequency * mCurrentDisplacement;
        mPosition = mEndValue - ((c1 + c2 * time) * pow);
        mVelocity = (pow * c2) + (-mAngularFrequency) * ((c1 + c2 * time) * pow);
      } else {
        // At time 0 the exponential and cosine are 1 and the sine is 0, so the position starts at
        // mEndValue - mCurrentDisplacement, which is mStartValue (or the rebound point's position).
        float pow = (float) Math.pow(Math.E, -mCurrentDampingRatio * mAngularFrequency * time);
        float cos = (float) Math.cos(mCurrentDampedFrequency * time);
        float sin = (float) Math.sin(mCurrentDampedFrequency * time);
        float c1 = mCurrentDisplacement;
        float c2 = (mCurrentInitialVelocity + mCurrentDampingRatio * mAngularFrequency * mCurrentDisplacement)
            * (1 / mCurrentDampedFrequency);
        mPosition = mEndValue - ((c1 * cos + c2 * sin) * pow);
        mVelocity = (mCurrentDampedFrequency * c2 * cos + -mCurrentDampedFrequency * c1 * sin) * pow
            + -mAngularFrequency * mCurrentDampingRatio * ((c1 * cos + c2 * sin) * pow);
      }
    }
    BrineRiaLog.debug(TAG, "getInterpolation: " + timePass + ", value: " + mPosition + ", velocity "
        + mVelocity);
    // When should reset initializer
    if (timePass <= 0f || timePass >= 1f) {
        // Endpoints return the exact start or end value and clear the state so the next call
        // reinitializes.
        mInitialized = false;
        mValueCache.clear();
        float result = timePass <= 0f ? mStartValue : mEndValue;
        BrineRiaLog.debug(TAG, "fraction: " + timePass + ", actual value =" + result);
        return result;
    }
    mValueCache.put(timePass, mPosition);
    return mPosition;
  }

  /**
   * Pi divided by the damped frequency. The default omega of about 38.73 with ratio 0.5 gives a
   * damped frequency of about 33.54, so the result is about 0.0937. At a ratio of 1 or above the
   * square root is 0 or NaN.
   */
  public final float computeDampedHalfPeriod() {
    float omega_not_sq = mNaturalFrequency * mNaturalFrequency;
    return (float) (Math.PI / Math.sqrt(omega_not_sq - omega_not_sq * mDampingRatio * mDampingRatio));
  }

  /**
   * Time for the envelope exp(-ratio*omega*t)/sqrt(1-ratio^2) to fall to 1/1000. The defaults give
   * ln(1000/0.866)/(0.5*38.73), about 0.364. Overdamped springs take the time their slower term
   * needs to fall to 1/1000. Non-positive parameters yield 0.
   */
  public final float estimateDuration() {
    float estimateDuration = 0;
    // Rebound applies to underdamped springs only, as in getInterpolation.
    if (mReboundEnabled && mDampingRatio < 1) {
      if (isNearlyEqual(mReboundTime, Float.MAX_VALUE)) {
        mReboundTime = computeDampedHalfPeriod();
      }
      // With rebound, the rebound spring's decay time is added after the rebound point.
      estimateDuration = settleTime(mReboundDampingRatio, mReboundNaturalFrequency) + mReboundTime;
    } else {
      if (mDampingRatio <= 0 || mNaturalFrequency <= 0) {
        BrineRiaLog.error(TAG, "Uninitialized spring model");
      } else {
        estimateDuration = settleTime(mDampingRatio, mNaturalFrequency);
      }
    }
    return estimateDuration;
  }

  /** Time for a spring of this damping ratio and natural frequency to fall to 1/1000. */
  private static float settleTime(float ratio, float omega) {
    if (ratio < 1) {
      return (float) (Math.log(1000f / (float) Math.sqrt(1 - ratio * ratio)) / (ratio * omega));
    } else if (ratio == 1) {
      return 9.232803f / omega;
    }
    // The slower root -(ratio - root) * omega decays last; its share of the displacement is
    // (ratio + root) / (2 * root).
    float root = (float) Math.sqrt(ratio * ratio - 1);
    return (float) (Math.log(1000f * (ratio + root) / (2 * root)) / ((ratio - root) * omega));
  }

  /**
   * Sets the mass of the spring and updates the position and velocity thresholds derived from it.
   *
   * @param mass mass of the spring
   */
  public void setMass(float mass) {
    mMass = mass;
    // Mass 2 gives a position threshold of 1.5 and a velocity threshold of 93.75.
    mPositionThreshold = (THRESHOLD_RATIO * mMass);
    mVelocityThreshold = mPositionThreshold * VELOCITY_RATIO;
  }
}
