package com.vivo.analytics.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.vivo.analytics.internal.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device identifiers read from the platform when no identifier source gave one.
 */
public final class IdentifierUtils {
    public static final String TAG = "IdentifierUtils";
    /**
     * Sent in place of an IMEI that cannot be read.
     */
    public static final String DEFAULT_ID = "000000000000000";
    public static final String EMMC_CID_PATH = "/sys/block/mmcblk0/device/cid";

    private IdentifierUtils() {
    }

    public static String getDefaultId(boolean primary) {
        return DEFAULT_ID;
    }

    /**
     * The IMEI of the first (primary) or second slot; the default id without READ_PHONE_STATE or
     * when the platform gives none.
     */
    public static String getImei(Context context, boolean primary) {
        String imei = null;
        try {
            if (context != null && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    imei = tm.getImei(primary ? 0 : 1);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "getImei exception: " + t.getMessage());
        }
        return TextUtils.isEmpty(imei) ? getDefaultId(primary) : imei;
    }

    /**
     * The card id of the internal eMMC storage, or "" where it cannot be read.
     */
    public static String getDeviceId(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader(EMMC_CID_PATH))) {
            String line = reader.readLine();
            return line != null ? line.trim() : "";
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "getDeviceId: " + t.getMessage());
            }
            return "";
        }
    }
}
