/*
 * Collects the fields of one event record in a ContentValues, checks each value as it is set, and
 * hands a copy to a background thread that records it. Every setter logs and skips a value that
 * fails its check, then returns the builder so calls can be chained. buildAndRecord refuses to
 * send until level, trouble and version are all present, then starts one shared HandlerThread on
 * first use and posts the copy with extype to FFPMHandler. FFPMHandler passes it to
 * ExceptionPolicyManager.recordEvent with the current time. setSubType has to succeed before
 * setReason, because a reason is checked against the stored subtype.
 */
package vivo.app.ffpm;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.util.debug.DebugLog;

import vivo.app.epm.ExceptionPolicyManager;

public class FFPMBuilder {
    /**
     * Global switch read by buildAndRecord; when false, even a complete record is dropped without
     * any log.
     */
    public static boolean FFPM_SWITCH = true;
    private static final String TAG = "FFPM";
    /**
     * Cache for isSupportLogFile(Context): null means not yet computed, after which the stored
     * answer is returned for the life of the process.
     */
    public static Boolean isSupportLogFile;
    /**
     * Shared by all builders and created under the class lock; volatile so the unlocked null check
     * in buildAndRecord sees a fully built handler.
     */
    public static volatile Handler sFFPMHandler;
    public static volatile HandlerThread sFFPMThread;
    /**
     * Event type, sent as Message.arg1 and also the prefix that setSubType demands, e.g. 12
     * requires "12_".
     */
    public int extype;
    /**
     * Fields gathered so far; buildAndRecord sends a copy, so later setter calls on this builder
     * do not change a record already queued.
     */
    public ContentValues values = new ContentValues();

    /**
     * Values that fail a check are only logged and left out, so buildAndRecord will refuse the
     * record until a matching setter supplies them.
     */
    public FFPMBuilder(int extype, String version, int level, int trouble) {
        this.extype = extype;
        if (TextUtils.isEmpty(version)) {
            DebugLog.debug(TAG, "Error. Your app version should not be empty !");
        } else {
            this.values.put("version", version);
        }
        if (level < 1 || level > 5) {
            DebugLog.debug(TAG, "Error. Your level param should between 1 to 5!");
        } else {
            this.values.put("level", Integer.valueOf(level));
        }
        if (trouble < 0 || trouble > 1) {
            DebugLog.debug(TAG, "Error. Your trouble param value should be 0 or 1!");
        } else {
            this.values.put("trouble", Integer.valueOf(trouble));
        }
    }

    public FFPMBuilder setTrouble(int trouble) {
        if (trouble < 0 || trouble > 1) {
            DebugLog.debug(TAG, "Error. Your trouble param value should be 0 or 1!");
        } else {
            this.values.put("trouble", Integer.valueOf(trouble));
        }
        return this;
    }

    public FFPMBuilder setLogPath(String logPath) {
        if (TextUtils.isEmpty(logPath)) {
            DebugLog.debug(TAG, "Error. Your app version should not be empty !");
        } else {
            this.values.put("logpath", logPath);
        }
        return this;
    }

    public FFPMBuilder setAppVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            DebugLog.debug(TAG, "Error. Your app version should not be empty !");
        } else {
            this.values.put("version", version);
        }
        return this;
    }

    /**
     * The key is "data" plus the index, so index 3 stores under "data3"; indexes 0 through 20 pass
     * the check, and exData itself is not checked.
     */
    public FFPMBuilder setExData(int index, String exData) {
        if (index < 0 || index > 20) {
            DebugLog.debug(TAG, "Invalid index. Your index should between 1 to 20.");
        } else {
            this.values.put("data" + index, exData);
        }
        return this;
    }

    public FFPMBuilder setLevel(int level) {
        if (level < 1 || level > 5) {
            DebugLog.debug(TAG, "Error. Your level param should between 1 to 5!");
        } else {
            this.values.put("level", Integer.valueOf(level));
        }
        return this;
    }

    /**
     * Needs a stored subtype; with subtype "12_net" the reason must start with "12_net_" and be
     * longer than 7 characters, so "12_net_timeout" is kept and "12_net_" is rejected.
     */
    public FFPMBuilder setReason(String reason) {
        if (TextUtils.isEmpty(reason)) {
            DebugLog.debug(TAG, "Error. Your reason param should not be empty !");
            return this;
        }
        String subType = this.values.getAsString("subtype");
        if (TextUtils.isEmpty(subType)) {
            DebugLog.debug(TAG, "Error. You should call setSubType before calling setReason.");
            return this;
        } else if (!reason.startsWith(subType + "_")) {
            DebugLog.debug(TAG, "Error. Your reason is not starts with " + subType + "_.");
            return this;
        } else if (reason.length() == subType.length() + 1) {
            DebugLog.debug(TAG, "Error. The length of your reason is non-compliant.");
            return this;
        } else {
            this.values.put("reason", reason);
            return this;
        }
    }

    public FFPMBuilder setInfoKey(String key) {
        if (TextUtils.isEmpty(key)) {
            DebugLog.debug(TAG, "Error. Your infokey param should not be empty !");
        } else {
            this.values.put("infokey", key);
        }
        return this;
    }

    /**
     * setInfoValue and setInfoValueLong share the "infovalue" key, so whichever is called last
     * wins and sets the stored type.
     */
    public FFPMBuilder setInfoValue(int value) {
        this.values.put("infovalue", Integer.valueOf(value));
        return this;
    }

    public FFPMBuilder setInfoValueLong(long value) {
        this.values.put("infovalue", Long.valueOf(value));
        return this;
    }

    public FFPMBuilder setExpose(String expose) {
        if (TextUtils.isEmpty(expose)) {
            DebugLog.debug(TAG, "Error. Your expose param should not be empty !");
        } else {
            this.values.put("expose", expose);
        }
        return this;
    }

    public FFPMBuilder setExpsrc(String expsource) {
        if (TextUtils.isEmpty(expsource)) {
            DebugLog.debug(TAG, "Error. Your expsrc param should not be empty !");
        } else {
            this.values.put("expsrc", expsource);
        }
        return this;
    }

    /**
     * With extype 12, "12_net" is stored, while "12_" (length 3) and "7_net" are rejected; an
     * empty or null type returns without a log.
     */
    public FFPMBuilder setSubType(String type) {
        String errorInfo = "Error. ";
        if (TextUtils.isEmpty(type)) {
            return this;
        }
        if (!type.startsWith(String.valueOf(this.extype) + "_")) {
            DebugLog.debug(TAG, errorInfo + "Your subtype is not starts with " + String.valueOf(this.extype) + "_");
            return this;
        } else if (type.length() == String.valueOf(this.extype).length() + 1) {
            DebugLog.debug(TAG, "Error. The length of your subtype is non-compliant.");
            return this;
        } else {
            this.values.put("subtype", type);
            return this;
        }
    }

    // Cached check of the "epm_log_version" meta-data of the com.vivo.epm package.
    public static boolean isSupportLogFile(Context mContext) {
        if (mContext == null) {
            return false;
        }
        // Any answer cached earlier, including false, is returned here without querying the
        // package again.
        if (isSupportLogFile != null) {
            return isSupportLogFile.booleanValue();
        }
        try {
            // Without GET_META_DATA, metaData would be null.
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo("com.vivo.epm", PackageManager.GET_META_DATA);
            // True only when the meta-data holds "epm_log_version" with an int above 0; a missing
            // key or a value of 0 caches false.
            isSupportLogFile = Boolean.valueOf(applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("epm_log_version") && applicationInfo.metaData.getInt("epm_log_version", 0) > 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is cached as false as well.
            isSupportLogFile = Boolean.valueOf(false);
        }
        return isSupportLogFile.booleanValue();
    }

    /**
     * The checks run in order, and only the first missing field is logged: level, then trouble,
     * then a non-empty version.
     */
    public void buildAndRecord() {
        if (this.values.get("level") == null) {
            DebugLog.debug(TAG, "ErrorState. You may have forgotten to call the setLevel method!");
        } else if (this.values.get("trouble") == null) {
            DebugLog.debug(TAG, "ErrorState. You may have forgotten to call the setTrouble method!");
        } else if (TextUtils.isEmpty(this.values.getAsString("version"))) {
            DebugLog.debug(TAG, "ErrorState. You may have forgotten to call the setAppVersion method!");
        } else {
            if (!FFPM_SWITCH) {
                return;
            }
            // The recording thread and its handler are created lazily on first use.
            if (sFFPMHandler == null) {
                synchronized (FFPMBuilder.class) {
                    if (sFFPMHandler == null) {
                        sFFPMThread = new HandlerThread("FFPMThread");
                        sFFPMThread.start();
                        Looper mLooper = sFFPMThread.getLooper();
                        // If no Looper is obtained, this returns with sFFPMHandler still null, so
                        // the next call builds a new thread.
                        if (mLooper == null) {
                            DebugLog.debug(TAG, "ErrorState. Can not get Looper!");
                            return;
                        }
                        sFFPMHandler = new FFPMHandler(mLooper);
                    }
                }
            }
            Message message = sFFPMHandler.obtainMessage();
            message.arg1 = this.extype;
            // A copy is sent so the builder's own map can keep changing, or be reused, after the
            // message is queued.
            message.obj = new ContentValues(this.values);
            sFFPMHandler.sendMessage(message);
        }
    }

    /**
     * Runs on FFPMThread, so recording stays off the caller's thread, one message at a time in
     * posting order.
     */
    public static class FFPMHandler extends Handler {
        public FFPMHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every Throwable is caught and printed, so a failing record does not end the shared
            // looper thread and later messages still get handled.
            try {
                ExceptionPolicyManager.getInstance().recordEvent(msg.arg1, System.currentTimeMillis(), (ContentValues) msg.obj);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
