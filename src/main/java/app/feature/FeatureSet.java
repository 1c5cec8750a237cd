/*
 * Holds no state; create returns a new instance on each call.
 */
package app.feature;

/**
 * Set of features shared by encoders.
 */
public final class FeatureSet {
    public static FeatureSet create() {
        return new FeatureSet();
    }
}
