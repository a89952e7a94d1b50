/*
 * Supplies device identifiers by asking the system `IdentifierManager`, in one of two modes fixed
 * at construction: in GUID mode only `getGUID` queries the system, while `getOAID`, `getVAID`,
 * `getAAID`, `getUDID` and `isSupported` do so only outside it. `init` must run first, since every
 * query passes the stored context. Each id is cached in a public field after its first non-empty
 * result, so later calls return the cached value without another query. Failures are logged and
 * swallowed, and every getter returns "" rather than null.
 */
package com.vivo.analytics.core.params.identifier;

import android.content.Context;
import android.text.TextUtils;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.identifier.IdentifierManager;

/*
 * 中文解释：VIVO的设备id
 * 英文解释：VivoIdentifier
 */
public class VivoIdentifierImpl implements IdentifierProvider {

    public static final String TAG = "VivoIdentifier";

    /**
     * Null until `init` runs; every `IdentifierManager` call receives this value.
     */
    public Context context;
    // 为true时只获取GUID，其他id不再获取
    public final boolean guidMode;

    /**
     * Lazily filled caches; an empty or failed result leaves the field empty, so the next getter
     * call queries again.
     */
    public String oaid;
    public String vaid;
    public String aaid;
    public String udid;
    public String guid;
    /**
     * Cached support flag; once true it is never re-queried, while a false result is re-queried on
     * each `isSupported` call.
     */
    public boolean supported;

    public VivoIdentifierImpl(boolean guidMode){
        this.guidMode = guidMode;
    }

    @Override
    public boolean init(Context context) {
        this.context = context;
        return true;
    }

    @Override
    public boolean isSupported() {
        // GUID mode reports support without asking the system, because only `getGUID` is used
        // then.
        if(guidMode) {
            return true;
        }

        try {
            // Skips the system call once support has been confirmed; a thrown error leaves the
            // previous value in place.
            if(!supported) {
                supported = IdentifierManager.isSupported(context);
            }
        } catch (Throwable tr) {
            // Debug builds log the full stack trace, otherwise the exception is summarised through
            // `StringUtils`.
            if (Logger.debugEnabled) {
                Logger.w(TAG, "InIdentifier isSupported call exception:", tr);
            } else {
                StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier isSupported call exception:"), TAG);
            }
        }
        return supported;
    }

    @Override
    public String getOAID() {
        // Outside GUID mode, queries only while the cache is empty; in GUID mode this always
        // returns the cached value or "".
        if(!guidMode && TextUtils.isEmpty(oaid)) {
            try {
                oaid = IdentifierManager.getOAID(context);
            } catch (Throwable tr) {
                if (Logger.debugEnabled) {
                    Logger.w(TAG, "InIdentifier getOAID call exception", tr);
                } else {
                    StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier getOAID call exception: "), TAG);
                }
            }
        }
        return TextUtils.isEmpty(oaid) ? "" : oaid;
    }

    @Override
    public String getUDID() {
        if(!guidMode && TextUtils.isEmpty(udid)) {
            try {
                udid = IdentifierManager.getUDID(context);
            } catch (Throwable tr) {
                if (Logger.debugEnabled) {
                    Logger.w(TAG, "InIdentifier getUDID call exception:", tr);
                } else {
                    StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier getUDID call exception:"), TAG);
                }
            }
        }
        // Unlike the other getters, this stores "" back into the field; "" still counts as empty,
        // so the next call queries again.
        udid = TextUtils.isEmpty(udid) ? "" : udid;
        return udid;
    }

    @Override
    public String getVAID() {
        if(!guidMode && TextUtils.isEmpty(vaid)) {
            try {
                vaid = IdentifierManager.getVAID(context);
            } catch (Throwable tr) {
                if (Logger.debugEnabled) {
                    Logger.w(TAG, "InIdentifier getVAID call exception", tr);
                } else {
                    StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier getVAID call exception:"), TAG);
                }
            }
        }
        return TextUtils.isEmpty(vaid) ? "" : vaid;
    }

    @Override
    public String getAAID() {
        if(!guidMode && TextUtils.isEmpty(aaid)) {
            try {
                aaid = IdentifierManager.getAAID(context);
            } catch (Throwable tr) {
                if (Logger.debugEnabled) {
                    Logger.w(TAG, "InIdentifier getAAID call exception", tr);
                } else {
                    StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier getAAID call exception:"), TAG);
                }
            }
        }
        return TextUtils.isEmpty(aaid) ? "" : aaid;
    }

    @Override
    public String getGUID() {
        // Reverse of the other getters: the GUID is fetched only when GUID mode is on, and "" is
        // returned otherwise.
        if(guidMode && TextUtils.isEmpty(guid)) {
            try {
                guid = IdentifierManager.getGUID(context);
            } catch (Throwable tr) {
                if (Logger.debugEnabled) {
                    Logger.w(TAG, "InIdentifier getUDID call exception:", tr);
                } else {
                    StringUtils.logException(tr, StringUtils.newBuilder("InIdentifier getUDID call exception:"), TAG);
                }
            }
        }
        return TextUtils.isEmpty(guid) ? "" : guid;
    }
}
