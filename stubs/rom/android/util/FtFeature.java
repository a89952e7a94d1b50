/*
 * Stand-in for the ROM class android.util.FtFeature, the device feature registry of the phone
 * maker's system image (not part of the public Android SDK). The widget's blur code asks it
 * whether a system feature is present and for the feature's attributes.
 *
 * Here the registry is the system property table: feature <name> is present when property
 * "ftfeature.<name>" is "true", and its attribute <attr> is property "ftfeature.<name>.<attr>".
 * A run or test sets those properties to describe the device it pretends to be.
 */
package android.util;

import android.os.SystemProperties;

public class FtFeature {

    public static boolean isFeatureSupport(String name) {
        return SystemProperties.getBoolean("ftfeature." + name, false);
    }

    /**
     * The attribute's value, or def when the feature is absent or the attribute is unset.
     */
    public static String getFeatureAttribute(String name, String attr, String def) {
        if (!isFeatureSupport(name)) {
            return def;
        }
        return SystemProperties.get("ftfeature." + name + "." + attr, def);
    }
}
