/*
 * Stand-in for the ROM class vivo.app.epm.ExceptionPolicyManager, the system's exception-policy
 * service of the phone maker's system image. It keeps no switches, and prints each event recorded
 * to it (FFPM records such as the widget's memory report).
 */
package vivo.app.epm;

import android.content.ContentValues;

public class ExceptionPolicyManager {
    public static final String LOG_KEYS_STRINGLIST_NAME = "epm-keys";
    public static final String LOG_VALUES_STRINGLIST_NAME = "epm-values";
    public static final String TAG = "FFPM";
    public static ExceptionPolicyManager sInstance = null;

    /**
     * Lazily creates one shared instance; the method modifier and the inner block lock the same
     * class object.
     */
    public static synchronized ExceptionPolicyManager getInstance() {
        ExceptionPolicyManager exceptionPolicyManager;
        synchronized (ExceptionPolicyManager.class) {
            if (sInstance == null) {
                sInstance = new ExceptionPolicyManager();
            }
            exceptionPolicyManager = sInstance;
        }
        return exceptionPolicyManager;
    }

    /**
     * Always returns null; callers must cope with a null switch.
     */
    public Switch getSwitchState(String str) {
        return null;
    }

    public Switch getSwitchState(String str, String str2) {
        return null;
    }

    public void recordEvent(int type, long time, ContentValues contentValues) {
        System.out.println("[epm] recordEvent type=" + type + " time=" + time + " " + contentValues);
    }

    /**
     * Always returns false and keeps no callback, so unregistering has nothing to undo.
     */
    public boolean registerSwitchChangeCallback(Switch switchState, IConfigChangeCallback callback) {
        return false;
    }

    public void reportEvent(int type, long time, ContentValues contentValues) {
    }

    public void reportEvent(int type, long time, String str) {
    }

    public void unregisterSwitchChangeCallback(Switch switchState, IConfigChangeCallback callback) {
    }
}
