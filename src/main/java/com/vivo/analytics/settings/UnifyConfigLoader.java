/*
 * Fetches a unified-config file from a system content provider and pulls out a version number for
 * this app id, as a fetch task that returns a Long. onCall first runs queryConfigContent, which
 * picks the provider authority from an installed package's version code, queries it with fixed
 * selection arguments and returns the file content as text. parseVersion then searches that JSON's
 * versions array. Failures along the way are logged and swallowed. The result then falls back to
 * an empty string and a version of 0, or to a fallback version found before the failure.
 */
package com.vivo.analytics.settings;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.internal.task.BaseFetchTask;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnifyConfigLoader extends BaseFetchTask<Long> {
    public static final String TAG = "UnifyConfig";
    public static final String TARGET_IDENTIFIER = "vivodata";
    /**
     * After TARGET_IDENTIFIER, FILE_TYPE, LEVEL_VALUE and CONFIG_ID are passed in this order as
     * the query's selection arguments; the provider defines what they mean.
     */
    public static final String FILE_TYPE = "1";
    public static final String LEVEL_VALUE = "100";
    public static final String CONFIG_ID = "id_" + TARGET_IDENTIFIER;
    public String appId;
    /**
     * Optional second id; it affects matching only when it is non-empty and differs from appId.
     */
    public String sourceAppId;
    public Context context;

    public UnifyConfigLoader(Context context, String appId, String sourceAppId) {
        super("v-unify-config");
        this.context = context;
        this.appId = appId;
        this.sourceAppId = sourceAppId;
    }

    @Override
    public long getTimeoutMillis() {
        // Five seconds, i.e. 5000 ms, reported to the fetch task as its time limit.
        return TimeUnit.SECONDS.toMillis(5);
    }

    @Override
    public Long onCall() {
        if (Logger.isDebug) {
            Logger.debug(TAG, "request unify config appId: " + appId
                    + ", sourceAppId: " + sourceAppId);
        }
        String fileContent = queryConfigContent();
        return parseVersion(fileContent);
    }

    /**
     * Entries whose id equals the normalized appId are candidates. One whose s equals the
     * normalized source id wins at once. When a source id is set, an entry with an empty s is kept
     * as a fallback, and the last such entry wins. Example: appId "12", sourceAppId "34", versions
     * [{id:"12",v:5},{id:"12",s:"34",v:9}] returns 9; without the second entry it returns 5.
     */
    private long parseVersion(String fileContent) {
        long version = 0;
        long value = 0;
        try {
            if (TextUtils.isEmpty(fileContent) || TextUtils.isEmpty(appId)) {
                return version;
            }
            // Round-trips through Integer, so an appId of "012" matches an entry id of "12"; a
            // non-numeric appId throws here and the method returns 0.
            String orgAppId = String.valueOf(Integer.parseInt(appId));
            String sourceId = null;
            // A source equal to appId counts as no source, so only entries with an empty s match
            // exactly.
            if (!TextUtils.isEmpty(sourceAppId) && !sourceAppId.equals(appId)) {
                sourceId = String.valueOf(Integer.parseInt(sourceAppId));
            }
            if (sourceId == null) {
                sourceId = "";
            }
            // Malformed JSON throws here and is caught below, giving 0.
            JSONObject jsonObject = new JSONObject(fileContent);
            if (jsonObject.has("versions")) {
                JSONArray versionObjs = jsonObject.optJSONArray("versions");
                // A versions value that is not an array ends the search with 0.
                if (versionObjs == null) {
                    if (Logger.isDebug) {
                        Logger.debug(TAG, "no have versions key of json!");
                    }
                    return version;
                }
                for (int i = 0, size = versionObjs.length(); i < size; i++) {
                    JSONObject versionObj = versionObjs.getJSONObject(i);
                    // This local shadows the appId field; the field's value was already normalized
                    // into orgAppId above.
                    String appId = "";
                    if (versionObj.has("id")) {
                        appId = versionObj.optString("id", "").trim();
                    }
                    String source = "";
                    if (versionObj.has("s")) {
                        source = versionObj.optString("s", "").trim();
                    }
                    // A missing or non-numeric v counts as 0, so a matching entry without a
                    // version still sets the result to 0.
                    if (versionObj.has("v")) {
                        value = versionObj.optLong("v", 0);
                    } else {
                        value = 0;
                    }
                    if (orgAppId.equals(appId)) {
                        if (sourceId.equals(source)) {
                            version = value;
                            return version;
                        } else if (!TextUtils.isEmpty(sourceId) && TextUtils.isEmpty(source)) {
                            version = value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "find exception! ", e);
            } else {
                Logger.error(TAG, "find exception! " + e.getMessage());
            }
        }
        // Also reached after a caught exception, for example a non-object array element, so a
        // fallback version set before the failure is still returned.
        return version;
    }

    private String getProviderUri() {
        // Chooses between two provider authorities; the first is used only when isAbeSupported
        // passes.
        if (isAbeSupported()) {
            return "content://com.vivo.abe.unifiedconfig.provider/configs";
        } else {
            return "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
        }
    }

    private boolean isAbeSupported() {
        int sdkVersion = Build.VERSION.SDK_INT;
        int abeVersion = getAbeVersionCode();
        if (Logger.isDebug) {
            Logger.debug(TAG, "sdkVersion = " + sdkVersion + ", abeCode = " + abeVersion);
        }
        // A version code of 40700 or higher selects the first authority; a missing package reads
        // as 0 and selects the second. The SDK level above is only logged.
        return abeVersion >= 40700;
    }

    private int getAbeVersionCode() {
        int packageCode;
        PackageManager packageManager = context.getPackageManager();
        packageCode = 0;
        try {
            // Throws when the package is not installed; the catch leaves packageCode at 0.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.vivo.abe",
                    0);
            packageCode = packageInfo.versionCode;
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "packageCode exception", e);
            } else {
                Logger.error(TAG, "packageCode exception: " + e.getMessage());
            }
        }
        return packageCode;
    }

    /**
     * Returns the text of the last row whose column 3 is non-null, or an empty string when the
     * URI, the client or the query yields nothing or fails. The finally block closes the cursor
     * and the client, and a failed close is logged without changing the result.
     */
    private String queryConfigContent() {
        Uri uri = null;
        ContentProviderClient cpc = null;
        Cursor cursor = null;
        try {
            uri = Uri.parse(getProviderUri());
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "unify config Uri.parse exception", e);
            } else {
                Logger.error(TAG, "unify config Uri.parse exception: "
                        + e.getMessage());
            }
        }
        try {
            if (uri != null) {
                // An unstable client is used so that a dying provider process surfaces as an
                // exception, caught here or below, instead of ending this process.
                cpc = context.getContentResolver().acquireUnstableContentProviderClient(uri);
            }
        } catch (Throwable e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "unify config acquireUnstableContentProviderClient exception:", e);
            } else {
                Logger.error(TAG, "unify config acquireUnstableContentProviderClient exception:" + e.getMessage());
            }
        }
        String resultString = "";
        // 未单独获取 ContentResolver，该分支始终不会走到
        ContentResolver contentResolver = null;
        try {
            String[] selectionArgs = new String[]{
                    TARGET_IDENTIFIER, FILE_TYPE, LEVEL_VALUE, CONFIG_ID};
            if (cpc != null) {
                // The selection is null, so the four arguments reach the provider without
                // placeholders, and the provider decides how to apply them.
                cursor = cpc.query(uri, null, null, selectionArgs, null);
            } else if (contentResolver != null) {
                cursor = contentResolver.query(uri, null, null, selectionArgs, null);
            } else {
                if (Logger.isDebug) {
                    Logger.error(TAG, "getContentResolver failed!!");
                }
            }
            if (cursor != null && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                do {
                    // Column 3 holds the file bytes, decoded with the platform default charset.
                    // Each row overwrites resultString, so the last non-null blob wins.
                    byte[] result = cursor.getBlob(3);
                    if (result != null) {
                        resultString = new String(result);
                    }
                    if (Logger.isDebug) {
                        Logger.debug(TAG, "id: " + cursor.getInt(0)
                                + ", targetIdentifier: " + cursor.getString(1)
                                + ", fileVersion: " + cursor.getString(2));
                        Logger.debug(TAG, "file content: " + resultString);
                    }
                } while (cursor.moveToNext());
            } else {
                if (Logger.isDebug) {
                    Logger.debug(TAG, "unify config no data!!");
                }
            }
        } catch (Exception e) {
            if (Logger.isDebug) {
                Logger.error(TAG, "unify config request exception", e);
            } else {
                Logger.error(TAG, "unify config request exception: "
                        + e.getMessage());
            }
        } finally {
            // The cursor is closed before the client that produced it.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "unify config request close cursor exception", e);
                    } else {
                        Logger.error(TAG, "unify config request close cursor exception: "
                                + e.getMessage());
                    }
                }
            }
            if (cpc != null) {
                try {
                    cpc.close();
                } catch (Throwable e) {
                    if (Logger.isDebug) {
                        Logger.error(TAG, "unify config request release client exception", e);
                    } else {
                        Logger.error(TAG, "unify config request release client exception: "
                                + e.getMessage());
                    }
                }
            }
        }
        return resultString;
    }
}
