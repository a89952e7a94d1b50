/*
 * Registers and unregisters three separate listeners on the held Context: network connectivity,
 * screen on/off and battery. Each one forwards changes to a caller-supplied ResultCallback. Each
 * listener lives in its own field, and a non-null field means it is registered, so repeated
 * register calls do nothing until the matching unregister clears it. Network changes come through
 * ConnectivityManager's default-network callback, or through a CONNECTIVITY_ACTION broadcast
 * receiver when that registration throws. The screen and battery receivers write the latest values
 * into DeviceStateUtils' static fields before deciding whether to call back, so other code can
 * read them without this observer.
 */
package com.vivo.analytics.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import app.util.text.StringUtils;

/**
 * 统一管理设备状态查询工具类
 */
public final class DeviceStateObserver {
    public static final String TAG = "DeviceStateObserver";
    /**
     * Every receiver is registered and unregistered against this one context, so the unregister
     * methods must be called on the same observer that registered.
     */
    public final Context context;

    // 网络监听器
    public ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Non-null only after registerDefaultNetworkCallback threw. networkCallback stays non-null on
     * both paths, so unregisterNetworkCallback uses this field to tell which mechanism is actually
     * live.
     */
    public BroadcastReceiver connectivityReceiver = null;

    // 屏幕亮暗屏幕监听器
    public BroadcastReceiver screenReceiver = null;

    // 电池状态监听器
    public BroadcastReceiver batteryReceiver = null;
    // 电池状态变化事件最近触发时间
    public long lastBatteryEventTime = 0L;

    /**
     * Snapshot handed to the battery callback. The receiver keeps a single instance and overwrites
     * its fields on each qualifying broadcast, so a callback that stores it must copy the values.
     */
    public final static class BatteryState {
        // 电量百分比
        public int level = 0;
        // 充电状态
        public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        // 电池健康度
        public int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;

        @Override
        public String toString() {
            return "{level: " + level + ", status: " + status +
                ", health: " + health + "}";
        }
    }

    /**
     * The boolean returned by onResult is ignored at every call site in this class.
     */
    public interface ResultCallback<T> {
        boolean onResult(T result);
    }

    public DeviceStateObserver(Context context) {
        this.context = context;
    }

    /**
     * 注册网络变化监听，注册失败时改用广播监听
     *
     * @param callback 返回结果的回调
     * @param handler 回调所在的 Handler
     * @return 总是返回 true
     */
    public boolean registerNetworkCallback(ResultCallback<Boolean> callback, Handler handler) {
        // A repeated call also returns true, but it keeps the first registration and drops the new
        // callback and handler.
        boolean res = true;
        // networkCallback is assigned before registration, so it stays set even when the broadcast
        // fallback ends up being used; that keeps later register calls from stacking a second
        // listener.
        if (networkCallback == null) {
            // 定义一个用于监听的回调
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The callback reports NetworkUtils' overall availability, not anything about
                    // the Network passed in, and fires only when onNetworkAvailable returns true.
                    if (NetworkUtils.onNetworkAvailable(context, network)) {
                        if (callback != null) {
                            callback.onResult(NetworkUtils.isNetworkAvailable(0));
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    if (NetworkUtils.onNetworkLost(context, network)) {
                        if (callback != null) {
                            callback.onResult(NetworkUtils.isNetworkAvailable(0));
                        }
                    }
                }
            };

            // 在注册前先同步一下当前网络状态
            ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkUtils.refreshActiveNetwork(context);

            try {
                // Callbacks run on the given handler's thread. Any Throwable here, such as a
                // platform without this overload, switches to the broadcast receiver, whose
                // onReceive runs on the main thread and ignores the handler.
                connManager.registerDefaultNetworkCallback(networkCallback, handler);
                if (Logger.DEBUG) {
                    Logger.debug(TAG, "registerDefaultNetworkCallback.");
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "Exception when registerDefaultNetworkCallback. ", e);
                }
                registerNetReceiver(callback);
            }
        }
        return res;
    }

    /**
     * 通过广播注册网络变化监听
     *
     * @param callback 返回结果的回调
     */
    private void registerNetReceiver(ResultCallback<Boolean> callback) {
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // CONNECTIVITY_ACTION can arrive without a real change; the callback fires
                    // only when checkNetTypeChanged returns true.
                    if (NetworkUtils.checkNetTypeChanged(context)) {
                        if (callback != null) {
                            callback.onResult(NetworkUtils.isNetworkAvailable(0));
                        }
                    } else {
                        if (Logger.DEBUG) {
                            Logger.debug(TAG, "network not change!!!");
                        }
                    }
                }
            };
            // Called for its side effect only, with the result discarded, so that the receiver's
            // first check starts from the network type current at registration.
            NetworkUtils.checkNetTypeChanged(context);
            context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            if (Logger.DEBUG) {
                Logger.debug(TAG, "registerNetReceiver.");
            }
        }
    }

    /**
     * 注销网络变化监听
     */
    public boolean unregisterNetworkCallback() {
        // Returns false when nothing was registered. If unregistering throws, the fields stay set
        // and false is returned, so a later call can retry.
        if (networkCallback != null) {
            try {
                if (connectivityReceiver != null) {
                    // The callback was never registered: the broadcast fallback stands in for it.
                    context.unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;
                } else {
                    ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.unregisterNetworkCallback(networkCallback);
                }
                // 取消监听后，置为 null
                networkCallback = null;
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "unRegisterNetworkCallback Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("unRegisterNetworkCallback Exception:"), TAG);
                }
            }
        }
        return false;
    }

    /**
     * 注册屏幕亮暗屏状态监听器
     *
     * @param callback 返回结果的回调
     * @return 是否注册成功
     */
    public boolean registerScreenReceiver(ResultCallback<Boolean> callback) {
        boolean res = false;
        // Unlike registerNetworkCallback, an already registered receiver makes this return false.
        if (screenReceiver == null) {
            try {
                screenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                            return;
                        }
                        String action = intent.getAction();
                        // Comparing before and after keeps repeated "on" broadcasts to one
                        // callback. For example, SCREEN_ON turns false into true and calls back; a
                        // following USER_PRESENT leaves it true and does not.
                        boolean oldScreenOn = DeviceStateUtils.isScreenOn();
                        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            DeviceStateUtils.setScreenOn(false);
                        } else if (Intent.ACTION_SCREEN_ON.equals(action) ||
                            Intent.ACTION_USER_PRESENT.equals(action)) {
                            DeviceStateUtils.setScreenOn(true);
                        }
                        boolean newScreenOn = DeviceStateUtils.isScreenOn();
                        if (oldScreenOn != newScreenOn && callback != null) {
                            callback.onResult(newScreenOn);
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                // screenReceiver is assigned before this call, so if registration throws the field
                // stays set: later register calls do nothing and unregister will still try to
                // remove it.
                context.registerReceiver(screenReceiver, filter);
                res = true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "registerScreenReceiver Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("registerScreenReceiver Exception:"), TAG);
                }
            }
        }
        Logger.error(TAG, "registerScreenReceiver success");
        return res;
    }

    /**
     * 注销屏幕亮暗屏状态监听器
     *
     * @return 是否注销成功
     */
    public boolean unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "unRegisterScreenReceiver Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("unRegisterScreenReceiver Exception:"), TAG);
                }
            }
        }
        return false;
    }

    /**
     * 注册电量状态监听器
     *
     * @param callback 返回结果的回调
     * @return 是否注册成功
     */
    public boolean registerBatteryReceiver(ResultCallback<BatteryState> callback) {
        boolean res = false;
        if (batteryReceiver == null) {
            // The receiver is built first, then DeviceStateUtils' level is seeded from
            // BatteryManager's capacity property, then the receiver is registered.
            // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the last broadcast to
            // onReceive.
            try {
                batteryReceiver = new BroadcastReceiver() {
                    // 当前电池状态值
                    private final BatteryState state = new BatteryState();

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                            return;
                        }
                        if (Intent.ACTION_BATTERY_CHANGED
                            .equals(intent.getAction())) {
                            // 获取电池状态值
                            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                                BatteryManager.BATTERY_STATUS_UNKNOWN);
                            // Converts to a percentage with integer division. Level 57 of scale
                            // 100 gives 57, level 150 of scale 200 gives 75, and level 2 of scale
                            // 3 truncates to 66. Missing extras default to 100/100, giving 100.
                            // The shared level is updated on every broadcast, even when no
                            // callback follows.
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
                                100) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                            DeviceStateUtils.setBatteryLevel(level);
                            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                                BatteryManager.BATTERY_HEALTH_UNKNOWN);
                            // A drop in level with the same status and health fails this test, so
                            // the stored state keeps the older, higher level. A FULL status passes
                            // every time, so every full-charge broadcast reaches the throttle
                            // below.
                            if (status != state.status || level > state.level
                                || health != state.health
                                // 满电时也会回调
                                || status == BatteryManager.BATTERY_STATUS_FULL) {
                                state.status = status;
                                state.level = level;
                                state.health = health;

                                // 满电时控制限频
                                boolean updateUsageInfo = true;
                                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                                    long now = SystemClock.elapsedRealtime();
                                    long minInterval = TimeUtils.MINUTE_MILLIS;
                                    // Only full-charge events are throttled. For example, with
                                    // full broadcasts at elapsed 200000 ms and 230000 ms, the
                                    // second is under a minute after the first and is not
                                    // delivered, although state was already overwritten above.
                                    if (now - lastBatteryEventTime < minInterval) {
                                        // 1 分钟内只更新一次
                                        updateUsageInfo = false;
                                    } else {
                                        // 记录最近一次触发时间
                                        lastBatteryEventTime = SystemClock.elapsedRealtime();
                                    }
                                }
                                if (updateUsageInfo && callback != null) {
                                    callback.onResult(state);
                                }
                            }
                        }
                    }
                };

                // 查询一次最新状态
                DeviceStateUtils.setBatteryLevel(
                    DeviceStateUtils.getBatteryCapacity(context));
                // 注册广播监听
                context.registerReceiver(batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                res = true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "registerBatteryReceiver Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("registerBatteryReceiver Exception:"), TAG);
                }
            }
        }
        return res;
    }

    /**
     * 注销电量状态监听器
     *
     * @return 是否注销成功
     */
    public boolean unregisterBatteryReceiver() {
        // Same pattern as the other unregister methods: on failure the field stays set and false
        // is returned.
        if (batteryReceiver != null) {
            try {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "unRegisterBatteryReceiver Exception:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("unRegisterBatteryReceiver Exception:"), TAG);
                }
            }
        }
        return false;
    }
}
