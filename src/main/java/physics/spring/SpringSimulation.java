package physics.spring;

import app.brineria.util.BrineRiaLog;

/**
 * Calculates the position and velocity of a damped spring over time.
 */
public final class SpringSimulation {
    /**
     * spring and physics state
     */
    public double finalPosition = Double.MAX_VALUE;
    /**
     * The same object is returned by every step, and each call overwrites it.
     */
    public final SpringState outputState = new SpringState();
    public boolean inInitialPhase = false;
    public boolean absoluteVelocity = true;
    public boolean hasSwitched = false;
    public long elapsedTime = 0;
    /**
     * Long.MAX_VALUE means no switch time yet. updateVelocity computes it only while it is unset,
     * so a preset value is kept.
     */
    public long switchTime = Long.MAX_VALUE;

    /**
     * Spring and damping parameters before and after the switch time, and the
     * coefficients calculated from the post-switch parameters.
     */
    public double naturalFrequency = Math.sqrt(1500);
    public double dampingRatio = 0.5;
    public double postNaturalFrequency = Math.sqrt(1500);
    public double postDampingRatio = 0.5;
    public double postOverdampedRootA, postOverdampedRootB, postDampedFrequency;


    /**
     * Frequency and damping ratio in effect during the simulation, and the coefficients
     * calculated from the initial parameters.
     */
    public double currentNaturalFrequency,
            overdampedRootA,
            overdampedRootB,
            dampedFrequency,
            currentDampingRatio;

    /**
     * Coefficients in effect during the simulation, replaced by the post-switch ones
     * once the switch time has passed.
     */
    public double currentRootA,
            currentRootB,
            currentDampedFrequency;

    // Initialization state.
    public boolean initialized = false;

    /**
     * Runs once. After initialized is set, it returns the velocity untouched and the coefficients
     * are not recomputed. A dampingRatio of exactly 1, or a negative one, leaves the coefficients
     * as they were.
     */
    public double updateVelocity(double currentPosition, double currentVelocity) {
        if(initialized){
            return currentVelocity;
        }

        if (finalPosition == Double.MAX_VALUE) {
            // This would only happen if the user didn't specify a final position before starting the
            // spring.
            throw new IllegalStateException("Error: Final position of the spring must be set before the vspringanimation starts");
        }

        // Calculate the spring and damping coefficients.
        if(dampingRatio>1){
            // Over-damped
            overdampedRootA = -(dampingRatio * naturalFrequency) + (naturalFrequency
                    * Math.sqrt(dampingRatio * dampingRatio - 1));
            overdampedRootB = -(dampingRatio * naturalFrequency) - (naturalFrequency
                    * Math.sqrt(dampingRatio * dampingRatio - 1));
        }else if(dampingRatio>=0 && dampingRatio<1){
            // Under-damped when damping ratio is less than 1
            dampedFrequency = naturalFrequency * Math.sqrt(1 - dampingRatio * dampingRatio);
            // Critically damped will just use the default coefficients.
        }

        // Copy the coefficients into the ones used by the simulation.
        currentNaturalFrequency = naturalFrequency;
        currentDampingRatio = dampingRatio;
        currentRootA = overdampedRootA;
        currentRootB = overdampedRootB;
        currentDampedFrequency = dampedFrequency;

        // An initial phase requested with ζ ≥ 1 is dropped here, so there is never a switch for
        // it.
        if (inInitialPhase && dampingRatio >= 1.0) {
            // Only under-damped springs use the initial phase.
            inInitialPhase = false;
        }
        if (inInitialPhase) {
            elapsedTime = 0;

            // Calculate the switch time.
            if (switchTime == Long.MAX_VALUE) {
                switchTime = computeSwitchTime();
            }

            // Calculate the post-switch coefficients beforehand.
            if (postDampingRatio > 1) {
                postOverdampedRootA = -(postDampingRatio * postNaturalFrequency) + (postNaturalFrequency
                        * Math.sqrt(postDampingRatio * postDampingRatio - 1));
                postOverdampedRootB = -(postDampingRatio * postNaturalFrequency) - (postNaturalFrequency
                        * Math.sqrt(postDampingRatio * postDampingRatio - 1));
            } else if (postDampingRatio >= 0 && postDampingRatio < 1) {
                postDampedFrequency =
                        postNaturalFrequency * Math.sqrt(1 - postDampingRatio * postDampingRatio);
            }
            // Not yet switched to the post-switch coefficients.
            hasSwitched = false;
        }

        // Zero velocity skips scaling. A relative velocity is multiplied by the displacement: 2
        // with a displacement of 100 becomes 200. Zero displacement leaves it unscaled.
        if (currentVelocity != 0) {
            double displacement = finalPosition - currentPosition;
            if (displacement == 0) {
                // Start and end positions are the same; only warn.
                BrineRiaLog.warn("SpringForce", "The displacement is 0, Please check the parameters!");
            } else if (!absoluteVelocity) {
                // When the initial velocity doesn't indicate absolute velocity, it represents a
                // fraction of the displacement.
                currentVelocity = currentVelocity * displacement;
            }
        }
        initialized = true;

        return currentVelocity;
    }

    public SpringState getPositionAndVelocity(double currentPosition, double currentVelocity, long timeDelta) {
        // Compute initial values for the spring simulation.
        currentVelocity= updateVelocity(currentPosition, currentVelocity);

        // Advance time.
        double deltaT = timeDelta / 1000.0;
        double velocityDelt;
        double valueDelt;

        // Modify coefficients from the initial phase if time is greater than the switch time.
        if (inInitialPhase && !hasSwitched) {
            // Counts only until the switch. The switch happens on the first step where elapsed
            // time strictly exceeds switchTime, and is never reverted.
            elapsedTime += timeDelta;
            if (elapsedTime > switchTime) {
                currentNaturalFrequency = postNaturalFrequency;
                currentDampingRatio = postDampingRatio;
                currentRootA = postOverdampedRootA;
                currentRootB = postOverdampedRootB;
                currentDampedFrequency = postDampedFrequency;
                hasSwitched = true;
            }
        }

        double displacementFromEq = currentPosition - finalPosition;
        // The branch is chosen by currentDampingRatio, so after the switch the post-switch ratio
        // picks the formula.
        if (currentDampingRatio > 1) {
            // Over damping: c1*e^(r1*t) + c2*e^(r2*t)
            double coeffA = (currentRootB * (displacementFromEq)  - currentVelocity)
                    / (currentRootB - currentRootA);
            double coeffB = displacementFromEq - coeffA;

            valueDelt = coeffA * Math.pow(Math.E, currentRootA * deltaT)
                    + coeffB * Math.pow(Math.E, currentRootB * deltaT);
            velocityDelt = coeffA * currentRootA * Math.pow(Math.E, currentRootA * deltaT)
                    + coeffB * currentRootB * Math.pow(Math.E, currentRootB * deltaT);

        } else if (currentDampingRatio == 1) {
            // Critical damping: (c1 + c2*t)*e^(-r*t)
            double coeffA = displacementFromEq;
            // From the velocity at t=0: v0 = c2 - ω·c1.
            double coeffB = currentVelocity + displacementFromEq * currentNaturalFrequency;
            valueDelt = (coeffA + coeffB * deltaT) * Math.pow(Math.E, -currentNaturalFrequency * deltaT);

            velocityDelt = coeffB * Math.pow(Math.E, -currentNaturalFrequency * deltaT);
            // Product rule: the derivative adds -ω times the position term.
            velocityDelt = velocityDelt + valueDelt*(-currentNaturalFrequency);

        } else {
            // Under-damping: e^(-r*t) * (C1*cos(s*t) + C2*sin(s*t))
            // From the velocity at t=0: v0 = -ζω·C1 + ωd·C2.
            double coeffB = 1/currentDampedFrequency * (currentDampingRatio * currentNaturalFrequency * displacementFromEq
                    + currentVelocity);
            double coeffA = displacementFromEq;
            valueDelt = Math.pow(Math.E, -currentDampingRatio * currentNaturalFrequency * deltaT)
                    * (coeffA * Math.cos(currentDampedFrequency * deltaT)
                    + coeffB* Math.sin(currentDampedFrequency * deltaT));

            velocityDelt = Math.pow(Math.E, -currentDampingRatio * currentNaturalFrequency * deltaT)
                    * ((coeffB * currentDampedFrequency) * Math.cos(currentDampedFrequency * deltaT)
                    + ((-currentDampedFrequency * coeffA) * Math.sin(currentDampedFrequency * deltaT)));
            velocityDelt = velocityDelt + -currentNaturalFrequency * valueDelt * currentDampingRatio;
        }
        // valueDelt is measured from the equilibrium, so the final position is added back. Both
        // values are narrowed to float.
        outputState.offset = (float) (valueDelt + finalPosition);
        outputState.velocity = (float) velocityDelt;

        return outputState;
    }

    public SpringSimulation() {
        switchTime = Long.MAX_VALUE;
    }

    /**
     * Half of the damped oscillation period, in milliseconds.
     */
    public final long computeSwitchTime() {
        double naturalFrequencySq = (float) (naturalFrequency * naturalFrequency);
        double _dampedFreq = Math.sqrt(naturalFrequencySq - naturalFrequencySq * dampingRatio * dampingRatio);
        double x =  Math.PI/_dampedFreq;

        double time = x * 1000;

        return (long) time;
    }
}
