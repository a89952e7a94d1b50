package physics.spring;

/** Position and velocity output of a spring simulation step. */
public class SpringState {
    /**
     * SpringSimulation reuses one instance, so copy the values before the next step.
     */
    public float offset;
    public float velocity;
}
