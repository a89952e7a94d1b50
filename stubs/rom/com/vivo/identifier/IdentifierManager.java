/*
 * Stand-in for the device's identifier service (com.vivo.identifier.IdentifierManager), which the
 * analytics SDK calls for the device's advertising and vendor identifiers. This stand-in makes the
 * identifiers the way such a service keeps them: OAID, UDID and GUID are random once per device and
 * then stay; VAID is derived from the OAID and the app's vendor (the first two parts of its package
 * name), AAID from the OAID and the package name. They are kept in the preferences of the context
 * it is given.
 */
package com.vivo.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class IdentifierManager {
    private static final String STORE = "identifier_service";

    private IdentifierManager() {
    }

    public static boolean isSupported(Context context) {
        return context != null;
    }

    public static String getOAID(Context context) {
        return deviceId(context, "oaid");
    }

    public static String getUDID(Context context) {
        return deviceId(context, "udid");
    }

    public static String getGUID(Context context) {
        return deviceId(context, "guid");
    }

    public static String getVAID(Context context) {
        if (context == null) {
            return null;
        }
        String[] parts = context.getPackageName().split("\\.");
        String vendor = parts.length >= 2 ? parts[0] + "." + parts[1] : context.getPackageName();
        return hash(getOAID(context) + "|" + vendor);
    }

    public static String getAAID(Context context) {
        if (context == null) {
            return null;
        }
        return hash(getOAID(context) + "|" + context.getPackageName());
    }

    private static synchronized String deviceId(Context context, String name) {
        if (context == null) {
            return null;
        }
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String value = store.getString(name, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(name, value).commit();
        }
        return value;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                builder.append(String.format("%02x", digest[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
