/*
 * Classifies the device's current network into a `NetType` code and name, and caches the latest
 * result in a static field read by `isNoneNet`, `isWiFiNetwork` and `isAvailable`.
 * `getNetWorkType` first inspects the active `Network` through its capabilities. If that yields no
 * network or an unknown type, it falls back to the older `NetworkInfo` API. If that also throws,
 * it returns the previously cached value. A separate static switch, `disableNetworkDecide`, is
 * only stored and logged here.
 */
package com.vivo.analytics.core.utils;

import com.vivo.analytics.Keep;

import androidx.core.content.ContextCompat;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * @desc : 网络状态相关的工具类
 * 网络类型取值：1 WiFi，5 其他，-1 无网络，-3 无ConnectivityManager，-4 未连接，-5 不可用
 */
@Keep
public final class NetUtils {

    public static final String TAG = "NetUtils";

    /**
     * 记录当前的网络类型
     */
    public volatile static NetType mCurrNetType;

    /**
     * 禁用网络策略
     */
    public volatile static boolean disableNetworkDecide = true;

    @Keep
    public static class NetType {
        public final int type;
        public final String name;

        public NetType(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * May return null before any detection has run.
     */
    public static NetType getCurrNetType(){
        return mCurrNetType;
    }

    /**
     * Returns a no-network type when the internet capability is missing, WiFi for a WiFi
     * transport, and a cellular code only when READ_PHONE_STATE is granted. Every other case,
     * including any `Throwable`, ends as NET_UNKNOWN, which is returned as null so the caller
     * falls back.
     */
    public static NetType getCurrNetTypeByNetwork(Context context,ConnectivityManager connectivityManager,Network network){
        int netType = NetworkUtils.NET_NO; // 默认是没有网络
        StringBuilder builder = new StringBuilder("getCurrNetworkType. ");
        try {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            builder.append(" getCaps:");
            builder.append(networkCapabilities != null);

            // Missing capabilities count as no internet.
            boolean hasNet = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.append(", hasNet:");
            builder.append(hasNet);
            if(!hasNet){
                return new NetType(NetworkUtils.NET_NO,NetworkUtils.getNetNameByType(NetworkUtils.NET_NO));
            }
            boolean isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            builder.append(", isWifi:");
            builder.append(isWifi);
            if(isWifi){
                netType = NetworkUtils.NET_WIFI;
            }else {
                boolean isCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                builder.append(", isCellular:");
                builder.append(isCellular);
                if(isCellular){
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    builder.append(", getTM:");
                    builder.append(tm != null);
                    if(tm != null) {
                        // `getDataNetworkType` requires READ_PHONE_STATE, so the permission is
                        // checked before calling it.
                        boolean hasReadPhoneStatPermis = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                        builder.append(", hasReadPhoneStatPermis:");
                        builder.append(hasReadPhoneStatPermis);
                        if(hasReadPhoneStatPermis){
                            int tmNetworkType = tm.getDataNetworkType();
                            builder.append(", tmNetworkType:");
                            builder.append(tmNetworkType);
                            // No subtype name is available on this path, hence the null second
                            // argument.
                            netType = NetworkUtils.getNetTypeFromCell(tmNetworkType, null);
                        }else {
                            netType = NetworkUtils.NET_UNKNOWN;
                        }
                    }else {
                        netType = NetworkUtils.NET_UNKNOWN;
                    }
                }else {
                    netType = NetworkUtils.NET_UNKNOWN;
                }
            }

        }catch (Throwable e){
            builder.append(", Throwable:");
            builder.append(e.getMessage());
            netType = NetworkUtils.NET_UNKNOWN;
        }

        builder.append(", netType:").append(netType);

        return netType == NetworkUtils.NET_UNKNOWN ? null : new NetType(netType,NetworkUtils.getNetNameByType(netType));
    }

    /**
     * @deprecated use getNetWorkType(Context context) method!
     */
    @Deprecated
    public static NetworkInfo getCurrNetworkInfo(Context context) {
        // Null when the service is missing or the lookup throws.
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivityManager) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "getCurrNetworkInfo exception. ", e);
        }
        return networkInfo;
    }

    @Deprecated
    public static NetType getNetTypeByInfo(NetworkInfo networkInfo){
        // The initial WiFi value is overwritten on every path; a null `networkInfo` throws at
        // `getTypeName`, is caught, and yields NET_UNKNOWN with a name from `getNetNameByType`.
        int netType = NetworkUtils.NET_WIFI;
        String type = null;
        try {
            type = networkInfo.getTypeName();
            // Connection state is checked before availability, so a disconnected network reports
            // NET_UNCONNECTED even if it is also unavailable.
            if (!networkInfo.isConnected()) {
                netType = NetworkUtils.NET_UNCONNECTED;
            } else if (!networkInfo.isAvailable()) {
                netType = NetworkUtils.NET_UNAVAILABLE;
            }else {
                int nType = networkInfo.getType();
                // WiMAX is counted as WiFi.
                if (ConnectivityManager.TYPE_WIFI == nType || ConnectivityManager.TYPE_WIMAX == nType) {
                    netType = NetworkUtils.NET_WIFI;
                } else if (ConnectivityManager.TYPE_MOBILE == nType) {
                    // For mobile networks the subtype name replaces the type name as the `NetType`
                    // name.
                    type = networkInfo.getSubtypeName();
                    netType = NetworkUtils.getNetTypeFromCell(networkInfo.getSubtype(),type);
                } else {
                    // 其他网络类型
                    netType = NetworkUtils.NET_UNKNOWN;
                }
            }
        }catch (Throwable e){
            Logger.e(TAG,"getNetTypeByInfo exception:",e);
            netType = NetworkUtils.NET_UNKNOWN;
        }
        // The name falls back to the code's standard name whenever the platform gave none.
        if(TextUtils.isEmpty(type)){
            type = NetworkUtils.getNetNameByType(netType);
        }
        return new NetType(netType,type);
    }

    /**
     * 获取当前的网络类型，并缓存在全局变量 mCurrNetType
     */
    public static NetType getNetWorkType(Context context) {
        // Both the capability path and the fallback store their result in `mCurrNetType`.
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Throwable e) {
            Logger.e(TAG, "getConnectivityManager exception. ", e);
        }

        // 注意：ConnectivityManager可能为Null
        if(cm == null){
            // This result is returned without being cached.
            return new NetType(NetworkUtils.NET_SERVICE_UNAVAILABLE,NetworkUtils.getNetNameByType(NetworkUtils.NET_SERVICE_UNAVAILABLE));
        }

        NetType netType = null;
        try {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                netType = getCurrNetTypeByNetwork(context,cm,network);
            }
        }catch (Exception e){
            Logger.e(TAG, "getActiveNetwork exception. ", e);
        }
        // Only a known type from the capability path is cached and returned here; a null result
        // drops through to the `NetworkInfo` fallback.
        if (netType != null) {
            setNetType(netType);
            return netType;
        }

        NetworkInfo networkInfo = null;
        try{
            // 及时更新当前网络类型
            networkInfo = cm.getActiveNetworkInfo();
            // No active `NetworkInfo` is recorded as no network.
            if(networkInfo == null){
                netType = new NetType(NetworkUtils.NET_NO,NetworkUtils.getNetNameByType(NetworkUtils.NET_NO));
            }else {
                netType = getNetTypeByInfo(networkInfo);
            }
            setNetType(netType);
        }catch(Exception e){
            Logger.e(TAG, "getActiveNetworkInfo exception. ", e);
            // On failure the last cached value is returned unchanged, possibly null.
            netType = getCurrNetType();
        }
        return netType;
    }

    /**
     * 当前网络是否可用，WiFi类型直接视为可用
     */
    public static boolean isAvailable(int netType) {
        // Code 1 counts as available without checking the cache; otherwise the result depends on
        // the cache alone, and a null cache counts as available.
        if (1 == netType) {
            return true;
        }
        return !isNoneNet();
    }


    /**
     * 当前没有可用的网络
     */
    public static boolean isNoneNet() {
        // Any cached code not greater than NET_NO counts as having no network.
        return (mCurrNetType != null && mCurrNetType.type <= NetworkUtils.NET_NO);
    }

    /**
     * 取当前网络是否为Wifi
     */
    public static boolean isWiFiNetwork() {
        return (mCurrNetType != null && NetworkUtils.NET_WIFI == mCurrNetType.type);
    }


    /**
     * Stores the switch; the change is logged only when debug logging is on.
     */
    public static void setDisableNetworkDecide(boolean disable) {
        NetUtils.disableNetworkDecide = disable;
        if (Logger.debugEnabled) {
            StringUtils.logConcatBoolean("setDisableNetworkDecide：", disable, TAG);
        }
    }

    /**
     * Overwrites the cache unconditionally; null is accepted and clears it.
     */
    public static void setNetType(NetType netType){
        mCurrNetType = netType;
    }
}
