/*
 * Moves SharedPreferences files and SQLite databases into device-protected (DE) storage while the
 * user is locked, and picks which storage a caller should open. A per-name flag file in the DE
 * files directory records across runs that a move to DE was done. The movedSharedPrefs and
 * movedDatabases maps stop a name from being handled twice in one process. Callers go through
 * getFbeSharedPreferences, prepareDatabaseContext or prepareStorageContext, which run the
 * migration step first and then return a DE context when the user is locked or the original
 * context otherwise. Nothing migrates when ManifestParser reports a system upgrade.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.settings.ManifestParser;
import app.util.text.StringUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class FBEUtil {
    public static final String TAG = "FBEUtil";
    public static final String FBE_DIR = "vivo_data_fbe_dir";
    public static final String SQLITE_FLAG_PREFIX = "vivo_analytics_fbe_sqlite_";
    public static final String SP_FLAG_PREFIX = "vivo_analytics_fbe_sp_";

    /**
     * Keyed by name with the value always true. Presence alone means the name was handled in this
     * process, whatever the move result.
     */
    public static ConcurrentHashMap<String, Boolean> movedSharedPrefs =
            new ConcurrentHashMap(12);
    public static ConcurrentHashMap<String, Boolean> movedDatabases =
            new ConcurrentHashMap(12);

    public static boolean isFbeSupported() {
        // Always true, so the FBE branches in prepareDatabaseContext and getFbeSharedPreferences
        // always run.
        return true;
    }

    public static Context getDeviceProtectedContext(Context context) {
        // A context already in DE storage is returned as is; otherwise a new context over the DE
        // directories is created.
        if (!context.isDeviceProtectedStorage()) {
            return context.createDeviceProtectedStorageContext();
        }
        return context;
    }

    // 已是 DE 存储的 context 时返回 false
    public static boolean isUserLocked(Context context) {
        // A DE context counts as unlocked. For a CE context, a missing UserManager counts as
        // locked and any exception counts as unlocked.
        boolean isUserLocked = false;
        if (!context.isDeviceProtectedStorage()) {
            try {
                UserManager um = context.getSystemService(UserManager.class);
                isUserLocked = um == null || !um.isUserUnlocked();
            }
            catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "isUnlock Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("isUnlock Exception:"), TAG);
                }
                return false;
            }
        }
        return isUserLocked;
    }

    public static File getFlagFile(Context context, String fileName) {
        Context deContext = getDeviceProtectedContext(context);
        // Flags live in DE storage so they can be checked before the user unlocks. The mkdir
        // result is not checked; if it fails, the flag reads as absent or createNewFile throws.
        File deviceProtectedDirFile = deContext.getFilesDir();
        File fbeDirFile = new File(deviceProtectedDirFile, FBE_DIR);
        if (!fbeDirFile.exists()) {
            fbeDirFile.mkdir();
        }
        return new File(fbeDirFile, fileName);
    }

    public static boolean hasFlagFile(Context context, String fileName) {
        File flagFile = getFlagFile(context, fileName);
        if (flagFile.exists()) {
            return true;
        }
        return false;
    }

    public static void createFlagFile(Context context, String fileName) {
        File flagFile = getFlagFile(context, fileName);
        try {
            // createNewFile returns false when the flag already exists. That result and any IO
            // error leave the flag as it was, with the error only logged.
            flagFile.createNewFile();
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "createFbeFlagFile Exception:", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("createFbeFlagFile Exception:"), TAG);
            }
        }
    }

    public static void removeFlagFile(Context context, String fileName) {
        File flagFile = getFlagFile(context, fileName);
        try{
            flagFile.delete();
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "rmFbeFlagFile Exception:", e);
            } else {
                StringUtils.logException(e, StringUtils.newBuilder("rmFbeFlagFile Exception:"), TAG);
            }
        }
    }

    public static boolean migrateSharedPreferences(Context context, String prefName) {
        // 系统升级时不迁移
        if (ManifestParser.getInstance(context).isSystemUpgrade()) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "moveSharedPreferencesFrom DefaultToDeviceProtectedStorage");
            }
            return false;
        }

        // 在单次运行的过程中，已经迁移过的 sp 文件，不检查是否有标志文件，直接跳过
        if (movedSharedPrefs.get(prefName) != null) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "moveSharedPreferencesFrom moved");
            }
            return false;
        }

        boolean isMoved = false;
        String fbeSpFlagFile = StringUtils.concat(SP_FLAG_PREFIX, prefName);
        // For prefName "cfg" the flag is vivo_analytics_fbe_sp_cfg. Locked with no flag: move to
        // DE, create the flag, return whether the move succeeded. Locked with the flag: nothing
        // happens, false. Unlocked with the flag: delete the flag, return true. Unlocked without
        // it: false.
        if (isUserLocked(context)) {
            // 当前处于FBE模式
            if (hasFlagFile(context, fbeSpFlagFile)) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG,
                            "moveSharedPreferencesFrom current mode is fbe " +
                                    "and last mode is fbe, no need move");
                }
            } else {
                synchronized (movedSharedPrefs) {
                    if (movedSharedPrefs.get(prefName) == null) {
                        boolean moveSpIsOk;
                        if (context.isDeviceProtectedStorage()) {
                            moveSpIsOk = context.moveSharedPreferencesFrom(
                                    context.getApplicationContext(), prefName);
                        } else {
                            Context deviceContext = context.createDeviceProtectedStorageContext();
                            // moveSharedPreferencesFrom is called on the destination DE context
                            // with the source context. The flag and map entry are written even
                            // when it returns false, so the move is not repeated in this process
                            // or in later locked runs.
                            moveSpIsOk = deviceContext.moveSharedPreferencesFrom(context, prefName);
                        }
                        isMoved = moveSpIsOk;
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "moveSharedPreferencesFrom ce to de "
                                    + (moveSpIsOk ? "ok" : "failed"));
                        }
                        createFlagFile(context, fbeSpFlagFile);
                        movedSharedPrefs.put(prefName, true);
                    }
                }
            }
        } else {
            // 当前处于非FBE模式
            if (hasFlagFile(context, fbeSpFlagFile)) {
                synchronized (movedSharedPrefs) {
                    if (movedSharedPrefs.get(prefName) == null) {
                        // Only the flag is deleted here and no preferences file is moved; isMoved
                        // = true reports that the flag was cleared.
                        removeFlagFile(context, fbeSpFlagFile);
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "moveSharedPreferencesFrom de to ce ");
                        }
                        isMoved = true;
                        movedSharedPrefs.put(prefName, true);
                    }
                }
            }
        }
        return isMoved;
    }

    /**
     * Uses the same flag and map scheme as migrateSharedPreferences, with the sqlite prefix and
     * movedDatabases. The callers shown here ignore its result.
     */
    public static boolean migrateDatabase(Context context, String dbName) {
        // 系统升级时不迁移
        if (ManifestParser.getInstance(context).isSystemUpgrade()) {
            return false;
        }

        // 在单次运行的过程中，已经迁移过的数据库文件，不检查是否有标志文件，直接跳过
        if (movedDatabases.get(dbName) != null) {
            return false;
        }

        boolean movedDatabaseIsOk = false;
        String fbeSqliteFlagFile = StringUtils.concat(SQLITE_FLAG_PREFIX, dbName);
        if (isUserLocked(context)) {
            // 当前处于FBE模式
            if (hasFlagFile(context, fbeSqliteFlagFile)) {
                if (Logger.DEBUG) {
                    Logger.debug(TAG,
                            "moveDatabaseFrom current mode is fbe " +
                                    "and last mode is fbe, no need move");
                }
            } else {
                synchronized (movedDatabases) {
                    if (movedDatabases.get(dbName) == null) {
                        if (context.isDeviceProtectedStorage()) {
                            movedDatabaseIsOk = context.moveDatabaseFrom(
                                    context.getApplicationContext(), dbName);
                        } else {
                            Context deviceContext = context.createDeviceProtectedStorageContext();
                            movedDatabaseIsOk = deviceContext.moveDatabaseFrom(context, dbName);
                        }
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "moveDatabaseFrom ce to de");
                        }
                        // The flag is created whether or not the move succeeded.
                        createFlagFile(context, fbeSqliteFlagFile);
                        movedDatabases.put(dbName, true);
                    }
                }
            }
        } else {
            // 当前处于非FBE模式
            if (hasFlagFile(context, fbeSqliteFlagFile)) {
                synchronized (movedDatabases) {
                    if (movedDatabases.get(dbName) == null) {
                        removeFlagFile(context, fbeSqliteFlagFile);
                        movedDatabaseIsOk = true;
                        movedDatabases.put(dbName, true);
                    }
                }
            } else {
                if (Logger.DEBUG) {
                    Logger.debug(TAG,
                            "moveDatabaseFrom current mode is normal " +
                                    "and last mode is normal, no need move");
                }
            }
        }
        return movedDatabaseIsOk;
    }

    public static Context getStorageContext(Context context) {
        // A locked CE caller gets a fresh DE context; a DE context, or any context while the user
        // is unlocked, gets the argument back.
        if (isUserLocked(context)) {
            return context.createDeviceProtectedStorageContext();
        }
        return context;
    }

    public static boolean renameDatabase(Context context, String oldDbName, String newDbName) {
        // getDatabasePath resolves inside the given context's storage, so passing the DE context
        // renames within DE. The new file sits beside the old one, and nothing happens when the
        // old file is missing.
        File oldDbFile = context.getDatabasePath(oldDbName);
        boolean renameIsOk = false;
        if (oldDbFile != null && oldDbFile.exists()) {
            File newDbFile = new File(oldDbFile.getParentFile(), newDbName);
            renameIsOk = oldDbFile.renameTo(newDbFile);
            if (Logger.DEBUG) {
                Logger.debug(TAG, "rename database file from " + oldDbName + " to " + newDbName
                        + ", result: " + renameIsOk);
            }
        }
        return renameIsOk;
    }

    public static Context prepareDatabaseContext(
            Context context, String oldDbName, String dbName) {
        // Example: with oldDbName "a.db" and dbName "b.db", "a.db" is migrated first and then
        // renamed to "b.db" inside the chosen storage. With an empty oldDbName, "b.db" is migrated
        // and no rename happens.
        String migratedDatabaseName = TextUtils.isEmpty(oldDbName) ? dbName : oldDbName;
        Context usingContext = context;
        if (isFbeSupported()) {
            migrateDatabase(context, migratedDatabaseName);
            usingContext = getStorageContext(context);
        }
        if (!TextUtils.isEmpty(oldDbName)) {
            renameDatabase(usingContext, oldDbName, dbName);
        }
        return usingContext;
    }

    public static Context prepareStorageContext(Context context, String prefName) {
        // prefName goes to migrateDatabase, so it shares the sqlite flag and movedDatabases entry
        // for that name.
        migrateDatabase(context, prefName);
        return getStorageContext(context);
    }

    public static SharedPreferences getFbeSharedPreferences(Context context,
                                                        String prefName,
                                                        int mode) {
        Context usingContext = context;
        if (isFbeSupported()) {
            // Migration runs first so the preferences are then opened from the context
            // getStorageContext returns, which is DE while the user is locked.
            migrateSharedPreferences(context, prefName);
            usingContext = getStorageContext(context);
        }
        return usingContext.getSharedPreferences(prefName, mode);
    }
}
