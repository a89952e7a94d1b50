/*
 * Supplies device identifiers from a library reached only through reflection, and wraps it so
 * callers get empty strings when it is absent or the SDK level is too low. The outer init checks
 * SDK_INT, calls the library's static InitEntry, then delegates to ReflectiveIdentifier.init,
 * which registers a dynamic-proxy listener with InitSdk. The library later calls OnSupport on that
 * listener, which stores the supplier object and opens a latch. Each ReflectiveIdentifier getter
 * first waits on that latch for up to the timeout, then invokes the supplier's method of the same
 * name.
 */
package com.vivo.analytics.core.params.identifier;

import android.content.Context;
import android.os.Build;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MSA组件接入
 */
@Keep
public class MSAIdentifier implements IdentifierProvider {

    public static final String TAG = "MSAIdentifier";

    /**
     * Minimum SDK_INT at which init tries the library. It is a mutable public static, so a change
     * affects every later init call.
     */
    public static int sMinSdkVersion = 23;

    /**
     * Of these codes, only INIT_ERROR_RESULT_DELAY is compared here. ReflectiveIdentifier.init
     * treats an InitSdk result of 0 or this value as success.
     */
    public static final int INIT_ERROR_BEGIN = 1008610;
    public static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    public static final int INIT_ERROR_LOAD_CONFIGFILE = 1008613;
    public static final int INIT_ERROR_RESULT_DELAY = 1008614;
    public static final int INIT_HELPER_CALL_ERROR = 1008615;

    public final IdentifierProvider impl;
    /**
     * False until init runs. init sets it from the SDK check and clears it if the library class
     * cannot be loaded. While it is false, getters return empty without touching impl.
     */
    public boolean supported;

    /**
     * timeOut becomes the number of seconds each ReflectiveIdentifier getter may wait for the
     * listener.
     */
    public MSAIdentifier(int timeOut) {
        impl = new ReflectiveIdentifier(timeOut);
    }

    @Override
    public String getAAID() {
        return supported ? impl.getAAID() : "";
    }

    @Override
    public String getGUID() {
        return supported ? impl.getGUID() : "";
    }

    @Override
    public String getOAID() {
        return supported ? impl.getOAID() : "";
    }

    @Override
    public String getUDID() {
        return supported ? impl.getUDID() : "";
    }

    @Override
    public String getVAID() {
        return supported ? impl.getVAID() : "";
    }

    @Override
    public boolean init(Context context) {
        // Example: with sMinSdkVersion 23, a device at SDK 22 sets supported to false and returns
        // false without any reflection.
        supported = Build.VERSION.SDK_INT >= sMinSdkVersion;
        if (supported) {
            Class<?> jLibClass = null;
            try {
                // Class.forName throws when the class is not on the classpath, and jLibClass then
                // stays null.
                jLibClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            } catch (Exception e) {
                Logger.e(TAG, "MSAIdentifier JLibrary class not found");
            }
            if (jLibClass != null) {
                try {
                    Method initEntryMethod = jLibClass.getMethod("InitEntry", Context.class);
                    // InitEntry is static, hence the null receiver. A failure here is logged but
                    // does not stop impl.init from running.
                    initEntryMethod.invoke(null, context);
                } catch (Throwable e) {
                    if (Logger.DEBUG) {
                        Logger.e(TAG, "com.bun.miitmdid.core.JLibrary.InitEntry", e);
                    } else {
                        StringUtils.logThrowable(e,
                                StringUtils.newBuilder("com.bun.miitmdid.core.JLibrary.InitEntry:"), TAG);
                    }
                }
                // The result says whether InitSdk accepted the request, not whether IDs are
                // already available. supported stays true even if this returns false.
                return impl.init(context);
            }
            // Reached only when the library class was missing.
            supported = false;
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        // Both flags are required. impl.isSupported may block up to the timeout waiting for the
        // listener.
        return supported && impl.isSupported();
    }

    /**
     * 反射获取 IdSupplier 各字段
     */
    public static class ReflectiveIdentifier implements IdentifierProvider {

        /**
         * Bounds each latch wait in checkIsReady. A value of 0 makes an unready getter return
         * without waiting.
         */
        public final int timeoutSeconds;

        /**
         * Set by SupportListener when OnSupport passes an instance of supplierClass. It stays null
         * if the callback never comes or carries no such argument, and getters then return their
         * defaults.
         */
        public Object supplier;
        /**
         * Loaded at the start of init. If loading fails, no listener is created and supplier stays
         * null, so getters never use this field.
         */
        public Class supplierClass;

        /**
         * Opened once, either by init on failure or by OnSupport. Further countDown calls have no
         * effect.
         */
        public final CountDownLatch readyLatch = new CountDownLatch(1);
        /**
         * Lets getters skip checkIsReady once set. A thread that still sees false simply awaits,
         * which returns at once if the latch is already open.
         */
        public boolean ready;

        public ReflectiveIdentifier(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public String getAAID() {
            // Waits at most timeoutSeconds for the listener. On timeout it falls through and
            // returns empty while supplier is null.
            if (!ready) {
                checkIsReady();
            }
            try {
                if (supplier != null) {
                    // The method is looked up by name on every call. Any reflection or cast
                    // failure is logged and yields an empty string.
                    Method aaid = supplierClass.getMethod("getAAID");
                    return (String) aaid.invoke(supplier);
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "MSA getAAID:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("MSA getAAID Exception: "), TAG);
                }
            }
            return "";
        }

        @Override
        public String getGUID() {
            // Always empty; the supplier is not consulted for this one.
            return "";
        }

        @Override
        public String getOAID() {
            if (!ready) {
                checkIsReady();
            }
            try {
                if (supplier != null) {
                    Method oaid = supplierClass.getMethod("getOAID");
                    return (String) oaid.invoke(supplier);
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "MSA getOAID:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("MSA getOAID Exception:"), TAG);
                }
            }
            return "";
        }

        @Override
        public String getUDID() {
            if (!ready) {
                checkIsReady();
            }
            try {
                if (supplier != null) {
                    Method udid = supplierClass.getMethod("getUDID");
                    return (String) udid.invoke(supplier);
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "MSA getUDID:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("MSA getUDID Exception: "), TAG);
                }
            }
            return "";
        }

        @Override
        public String getVAID() {
            if (!ready) {
                checkIsReady();
            }
            try {
                if (supplier != null) {
                    Method vaid = supplierClass.getMethod("getVAID");
                    return (String) vaid.invoke(supplier);
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "MSA getVAID:", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("MSA getVAID Exception:"), TAG);
                }
            }
            return "";
        }

        @Override
        public boolean init(Context context) {
            // -1 marks a failed reflective call, so any throw inside the try ends in the failure
            // branch below.
            int code = -1;
            boolean result = false;
            try {

                if (Logger.DEBUG) Logger.d(TAG, "init mas sdk");
                supplierClass = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                Class<?> sdkClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
                Class<?> listenerClass = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                SupportListener proxy = new SupportListener();
                Method initSdk = sdkClass.getMethod("InitSdk",
                        Context.class, boolean.class, listenerClass);
                Object listener = Proxy.newProxyInstance(
                        SupportListener.class.getClassLoader(),
                        new Class<?>[]{listenerClass}, proxy);
                // Passes true as the boolean argument and the proxy as the listener. The Integer
                // result is unboxed into code.
                code = (Integer) initSdk.invoke(
                        null, context, Boolean.TRUE, listener);
            } catch (Throwable e) {
                Logger.e(TAG, e.toString());
            }
            if (Logger.DEBUG)
                Logger.d(TAG, "init mas code: " + code);
            // Example: code 0 or 1008614 returns true and leaves the latch closed for OnSupport to
            // open. Code -1 or 1008612 marks ready and opens the latch at once, so getters never
            // wait.
            if (code == 0 || code == INIT_ERROR_RESULT_DELAY) {
                result = true;
            } else {
                ready = true;
                readyLatch.countDown();
            }
            return result;
        }

        @Override
        public boolean isSupported() {
            if (!ready) {
                checkIsReady();
            }
            try {
                if (supplier != null) {
                    Method support = supplierClass.getMethod("isSupported");
                    // A null result would throw on unboxing. The catch below turns that into
                    // false.
                    return (Boolean) support.invoke(supplier);
                }
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.e(TAG, "MSA isSupported", e);
                } else {
                    StringUtils.logThrowable(e, StringUtils.newBuilder("MSA isSupported Exception:"), TAG);
                }
            }
            return false;
        }

        private void checkIsReady() {
            if (Logger.DEBUG) Logger.d(TAG, "checkIsReady()");
            try {
                // A timeout returns false, which is ignored; callers then read whatever supplier
                // holds.
                readyLatch.await(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt status that await cleared, so code further up the stack
                // can still see it.
                Thread.currentThread().interrupt();
                if (Logger.DEBUG) {
                    Logger.e(TAG, "await interrupted! ", e);
                } else {
                    Logger.e(TAG, StringUtils.newBuilder("await interrupted! ")
                            .append(e.getMessage()).toString());
                }
            }
        }

        /**
         * Invocation handler behind the proxy listener. It acts only on OnSupport, and every call
         * returns null.
         */
        public class SupportListener implements InvocationHandler {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("OnSupport")) {
                    // Scans every argument: a Boolean is read but not kept, and an argument that
                    // is an instance of supplierClass becomes the supplier.
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof Boolean) {
                            Boolean isSupport = (Boolean) args[i];
                            // 设备是否支持获取用户标识，如果true可以通过idSuplier的getXXX接口获取标识
                        } else if (supplierClass.isInstance(args[i])) {
                            supplier = args[i];
                        }
                    }
                    // supplier is assigned before countDown, so a thread returning from await is
                    // guaranteed to see it. ready is then set so later getters skip the wait.
                    readyLatch.countDown();
                    ready = true;
                }
                return null;
            }
        }
    }
}
