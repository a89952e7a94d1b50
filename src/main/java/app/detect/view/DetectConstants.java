/*
 * Detection settings: the minimum ROM version 14.1 for detectors, and the packages whose memory
 * limit is 100 MB instead of 35 MB.
 */
package app.detect.view;

import java.util.ArrayList;

/**
 * Constants used by the detectors.
 */
public final class DetectConstants {
    public static final Float romVersionThreshold = 14.1f;

    public static final class ProcessWhitelist {
        public static final ArrayList<String> packages = new ArrayList<>();
    }
}
