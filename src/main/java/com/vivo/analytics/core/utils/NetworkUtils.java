/*
 * Tracks the device's current connection kind as an int code plus a matching name, both held in
 * static atomics that the getters read. Network callbacks feed onNetworkAvailable and
 * onNetworkLost, which compare against the remembered Network and call updateCurrNetwork; that
 * classifies the network from NetworkCapabilities and, when it ends at NET_UNKNOWN, falls back to
 * refreshNetworkInfo, which uses the older NetworkInfo query. Both routes end in
 * updateCurrNetType, the only place in this class that writes the type and name. Codes 1 to 6 name
 * a connection kind, with 5 meaning unknown, while negative codes record why no kind could be
 * read.
 */
package com.vivo.analytics.core.utils;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkUtils {
    public static final String TAG = "NetworkUtils";
    public final static int NET_NO = -1;
    public final static int NET_WIFI = 1;
    public final static int NET_2G = 2;
    public final static int NET_3G = 3;
    public final static int NET_4G = 4;
    public final static int NET_UNKNOWN = 5;
    public final static int NET_5G = 6;

    /**
     * Failure states, all below NET_NO, so the greater-than NET_NO test in hasNonWifiNetwork
     * leaves them out.
     */
    public final static int NET_SERVICE_EX = -2;
    public final static int NET_SERVICE_UNAVAILABLE = -3;
    public final static int NET_UNCONNECTED = -4;
    public final static int NET_UNAVAILABLE = -5;

    public final static int CELL_TYPE_HSPA = 10;
    public final static int CELL_TYPE_GSM = 16;
    public final static int CELL_TYPE_TD_SCDMA = 17;
    public final static int CELL_TYPE_IWLAN = 18;
    public final static int CELL_TYPE_NR = 20;

    public static volatile boolean networkDecideEnabled = true;
    /**
     * The Network last passed to updateCurrNetwork; null after the current one is lost or when no
     * active network was found.
     */
    public static volatile Network currentNetwork;

    public static final AtomicInteger currentNetType = new AtomicInteger(NET_UNKNOWN);
    /**
     * Initialized from currentNetType, so it must stay declared after it: static fields initialize
     * in text order, and swapping them would dereference a null AtomicInteger. The start value is
     * NETWORK_UNKNOWN.
     */
    public static final AtomicReference<String> currentNetName =
            new AtomicReference<>(getNetNameByType(NetworkUtils.currentNetType.get()));

    public static int getNetType() {
        return currentNetType.get();
    }

    /**
     * Maps a cell data-network code to a generation: 2G, 3G, 4G (LTE and IWLAN) or 5G (NR). Codes
     * matching no case fall through the empty default to a check of the type name, where TD-SCDMA,
     * WCDMA or CDMA2000 in any letter case still give NET_3G. A null name, as updateCurrNetwork
     * passes, never matches, so for example code 0 yields NET_UNKNOWN.
     */
    public static int getNetTypeFromCell(int networkType, String networkTypeName) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:

            case CELL_TYPE_GSM:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case CELL_TYPE_IWLAN:
                return NET_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:

            case CELL_TYPE_TD_SCDMA:
                return NET_3G;

            case CELL_TYPE_NR:
                return NET_5G;
            default:
        }

        if ("TD-SCDMA".equalsIgnoreCase(networkTypeName)
                || "WCDMA".equalsIgnoreCase(networkTypeName)
                || "CDMA2000".equalsIgnoreCase(networkTypeName)) {
            return NET_3G;
        }
        return NET_UNKNOWN;
    }

    /**
     * Unlisted codes such as 0 get the same name as NET_UNKNOWN.
     */
    public static String getNetNameByType(int type) {
        switch (type) {
            case NET_WIFI:
                return "NETWORK_WIFI";
            case NET_2G:
                return "NETWORK_2G";
            case NET_3G:
                return "NETWORK_3G";
            case NET_4G:
                return "NETWORK_4G";
            case NET_5G:
                return "NETWORK_5G";
            case NET_UNKNOWN:
                return "NETWORK_UNKNOWN";
            case NET_NO:
                return "NETWORK_NO";
            case NET_SERVICE_EX:
                return "NETWORK_SERVICE_EX";
            case NET_SERVICE_UNAVAILABLE:
                return "NETWORK_SERVICE_UNAVAILABLE";
            case NET_UNCONNECTED:
                return "NETWORK_UNCONNECTED";
            case NET_UNAVAILABLE:
                return "NETWORK_UNAVAILABLE";
            default:
                return "NETWORK_UNKNOWN";
        }
    }

    public static String getOperatorName(Context context) {
        String operatorName = null;
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (tm != null) {
            operatorName = tm.getNetworkOperatorName();
        }
        return operatorName;
    }

    /**
     * info must be non-null. Only a connected Wi-Fi or mobile network gets a name; a mobile one
     * joins extra info and subtype with an underscore, so "internet" and "LTE" give
     * "internet_LTE".
     */
    public static String getNetworkName(NetworkInfo info) {
        if (info.getState() != NetworkInfo.State.CONNECTED) {
            return null;
        }

        int netType = info.getType();

        if (netType == ConnectivityManager.TYPE_WIFI) {
            return info.getTypeName();
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            return info.getExtraInfo() + "_" + info.getSubtypeName();
        } else {
            return null;
        }
    }

    public static void setNetworkDecideEnabled(boolean disable) {
        // The argument is stored unchanged, so passing true sets networkDecideEnabled to true.
        networkDecideEnabled = disable;

        if (Logger.DEBUG) {
            StringUtils.logConcatBoolean("setDisableNetworkDecide：", disable, TAG);
        }
    }

    /**
     * network must be non-null, since equals is called on it. A different network replaces the
     * current one and is reclassified; the same network is only rechecked, through the older
     * query, while the type is still unknown. Returns whether the network changed.
     */
    public static boolean onNetworkAvailable(Context context, Network network) {
        boolean changed = !network.equals(currentNetwork);

        if (Logger.DEBUG) {
            Logger.d(TAG, "onAvailable network:" + network + ", currNet:"
                    + currentNetwork + ", changed：" + changed);
        }

        if (changed) {
            updateCurrNetwork(context, network);
        } else if (isNetUnknown()) {
            refreshNetworkInfo(context);
        }

        return changed;
    }

    public static int getCurrentNetType() {
        return currentNetType.get();
    }

    public static int getPhoneType(Context context) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // -1 stands for no telephony service here.
        return tm != null ? tm.getPhoneType() : -1;
    }

    @Deprecated
    public static int getNetTypeFromInfo(NetworkInfo info) {
        int netType = NET_UNKNOWN;
        if (!info.isConnected()) {
            netType = NET_UNCONNECTED;
        } else {
            if (!info.isAvailable()) {
                netType = NET_UNAVAILABLE;
            } else {
                int type = info.getType();
                if (ConnectivityManager.TYPE_WIFI == type || ConnectivityManager.TYPE_WIMAX == type) {
                    netType = NET_WIFI;
                } else if (ConnectivityManager.TYPE_MOBILE == type) {
                    netType = getNetTypeFromCell(info.getSubtype(), info.getSubtypeName());
                }
            }
        }
        return netType;
    }

    /**
     * A server switch (such as noNetReport) is on only when it is 1; 0 and the unset -1 are off.
     */
    public static boolean isSwitchOn(int value) {
        return value == 1;
    }

    public static boolean isNetworkAvailable(int netType) {
        return NetUtils.isAvailable(netType);
    }

    /**
     * The loss counts only when it is the remembered network; losing another network leaves the
     * state alone unless the type is still unknown. A counted loss passes null to
     * updateCurrNetwork, which then has no capabilities and records NET_NO.
     */
    public static boolean onNetworkLost(Context context, Network network) {
        boolean changed = network.equals(currentNetwork);

        if (Logger.DEBUG) {
            Logger.d(TAG, "onLost network:" + network + ", currNet:"
                    + currentNetwork + ", changed：" + changed);
        }

        if (changed) {
            updateCurrNetwork(context, null);
        } else if (isNetUnknown()) {
            refreshNetworkInfo(context);
        }

        return changed;
    }

    public static String getCurrentNetName() {
        return currentNetName.get();
    }

    /**
     * The two sets are separate, so a concurrent reader may briefly see the new type paired with
     * the previous name.
     */
    public static void updateCurrNetType(int netType) {
        String netName = NetworkUtils.getNetNameByType(netType);
        currentNetType.set(netType);
        currentNetName.set(netName);
        if (Logger.DEBUG) {
            Logger.d(TAG, "updateCurrNetTypeAndName. netType:" + netType + ", netName:" + netName);
        }
    }

    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Classifies in this order: no network or no INTERNET capability gives NET_NO, Wi-Fi transport
     * gives NET_WIFI, cellular reads the data network type when READ_PHONE_STATE is granted, and
     * everything else is NET_UNKNOWN. For example an LTE cell link maps through getNetTypeFromCell
     * to NET_4G. Each step is appended to sb, which is logged only in debug builds.
     */
    public static void updateCurrNetwork(Context context, Network network) {
        StringBuilder sb = new StringBuilder("updateCurrNetwork. network:" + network);

        // Set before the lookups so later callbacks compare against this network even if
        // classification throws.
        currentNetwork = network;
        // This start value is replaced on every branch below.
        int netType = NET_WIFI;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            sb.append(", getCM:");
            sb.append(cm != null);
            NetworkCapabilities caps = cm != null && network != null
                    ? cm.getNetworkCapabilities(network)
                    : null;

            sb.append(", getCaps:");
            sb.append(caps != null);
            boolean hasNet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            sb.append(", hasNet:");
            sb.append(hasNet);
            if (!hasNet) {
                netType = NET_NO;
            } else {
                boolean isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                sb.append(", isWifi:");
                sb.append(isWifi);
                if (isWifi) {
                    netType = NET_WIFI;
                } else {
                    boolean isCell = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    sb.append(", isCellular:");
                    sb.append(isCell);
                    if (isCell) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        sb.append(", getTM:");
                        sb.append(tm != null);
                        if (tm != null) {
                            // Comparing with 0 tests for PackageManager.PERMISSION_GRANTED;
                            // getDataNetworkType needs this permission.
                            boolean hasReadPhoneStatPermis = ContextCompat.checkSelfPermission(context,
                                    "android.permission.READ_PHONE_STATE") == 0;
                            sb.append(", hasReadPhoneStatPermis:");
                            sb.append(hasReadPhoneStatPermis);
                            if (hasReadPhoneStatPermis) {
                                int tmNetType = tm.getDataNetworkType();
                                sb.append(", tmNetworkType:");
                                sb.append(tmNetType);
                                netType = getNetTypeFromCell(tmNetType, null);
                            } else {
                                netType = NET_UNKNOWN;
                            }
                        } else {
                            netType = NET_UNKNOWN;
                        }
                    } else {
                        netType = NET_UNKNOWN;
                    }
                }
            }
        } catch (Throwable e) {
            sb.append(", Throwable:");
            sb.append(e.getMessage());
            // Any failure here, such as a throwing system call, sends the result to the fallback
            // below.
            netType = NET_UNKNOWN;
        }

        sb.append(", netType:");
        sb.append(netType);

        if (Logger.DEBUG) {
            Logger.d(TAG, sb.toString());
        }

        // NET_UNKNOWN is not stored from here; the older NetworkInfo query gets a chance at a
        // concrete answer and stores whatever it finds, NET_UNKNOWN included.
        if (NET_UNKNOWN == netType) {
            refreshNetworkInfo(context);
        } else {
            updateCurrNetType(netType);
        }
    }

    public static boolean isNet4G() {
        return NET_4G == currentNetType.get();
    }

    /**
     * 判断网络类型是否改变了
     * @param context 上下文
     * @return true-网络状态改变
     */
    @Deprecated
    public static boolean checkNetTypeChanged(Context context) {
        int lastNetType = currentNetType.get();
        // refreshNetworkInfo overwrites the shared type, so the old value has to be read before
        // this call.
        refreshNetworkInfo(context);
        return lastNetType != currentNetType.get();
    }

    /**
     * Starts from the system's active network; when none is found or the lookup throws, null is
     * passed on and updateCurrNetwork records NET_NO, provided its own lookups succeed.
     */
    public static void refreshActiveNetwork(Context context) {
        Network network = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = cm != null ? cm.getActiveNetwork() : null;
        } catch (Throwable e) {
            if (Logger.DEBUG){
                Logger.e(TAG, "updateCurrNetwork exception. ", e);
            }
        }
        updateCurrNetwork(context, network);
    }

    public static boolean isNet5G() {
        return NET_5G == currentNetType.get();
    }

    @Deprecated
    public static void refreshNetworkInfo(Context context) {
        int netType = NET_UNKNOWN;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                netType = NET_SERVICE_UNAVAILABLE;
            } else {
                NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
                if (activeNetInfo == null) {
                    netType = NET_NO;
                } else {
                    netType = getNetTypeFromInfo(activeNetInfo);
                }
            }
        } catch (Throwable e) {
            if (Logger.DEBUG) {
                Logger.e(TAG, "get systemService exception of network:", e);
            } else {
                StringUtils.logThrowable(e, StringUtils.newBuilder("get systemService exception of network:"), TAG);
            }
            netType = NET_UNKNOWN;
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, "updateCurrNetworkInfo netType:" + netType);
        }
        updateCurrNetType(netType);
    }

    public static boolean hasNonWifiNetwork() {
        // Values above NET_NO other than Wi-Fi are 2G to 5G and also NET_UNKNOWN (5), so an
        // unknown connection counts as non-Wi-Fi.
        return currentNetType.get() > NET_NO && currentNetType.get() != NET_WIFI;
    }
    public static boolean isNetUnknown() {
        return NET_UNKNOWN == currentNetType.get();
    }
    public static boolean isWifi() {
        return NET_WIFI == currentNetType.get();
    }
    public static boolean isWifiActive() {
        return NET_WIFI == currentNetType.get();
    }
}
