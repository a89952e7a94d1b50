/*
 * Wraps an external cipher class that is loaded by reflection, keeping one lazily built instance
 * in a static field and caching Method handles for string decryption and binary encryption. init
 * records an optional package to load the class from and then builds the instance early.
 * getCipherInstance uses double-checked locking on a shared lock, so at most one instance is
 * stored. Load, lookup and invocation failures are logged and rethrown as UnsupportedException,
 * except in init, which only logs them.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.core.exception.UnsupportedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 安全类，采用AES加密
 */
public class SecurityUtil {
    public static final String TAG = "SecurityUtil";

    /**
     * Zero-length array used only as the monitor for building the cipher instance.
     */
    public static final byte[] lock = new byte[0];
    /**
     * When init has set this, the cipher class is loaded from that package's code instead of the
     * caller's class loader, provided the package is a system app or is signed like this app.
     */
    public static String cipherPackage;
    public static String cipherVersion = "Unknown";
    /**
     * Volatile so that the unlocked null check in getCipherInstance sees a fully published
     * instance.
     */
    public volatile static Object cipherInstance;
    public static Class cipherClass;

    /**
     * Looked up once from the instance's runtime class and reused. The lookup is not locked, so
     * concurrent first calls may each store an equivalent Method.
     */
    public static Method decryptStringMethod;
    public static Method encryptBinaryMethod;

    public static String getCipherVersion(){
        return cipherVersion;
    }

    /**
     * Returns the stored instance if there is one; otherwise, under the lock, it loads the class,
     * records its version and constructs it with the Context. On any exception the field stays
     * null, so a later call tries again.
     */
    public static Object getCipherInstance(Context context){
        if (cipherInstance == null) {
            synchronized (lock){
                if(cipherInstance == null){
                    try {
                        if (!TextUtils.isEmpty(cipherPackage)) {
                            // CONTEXT_INCLUDE_CODE makes the other package's classes loadable.
                            // CONTEXT_IGNORE_SECURITY lifts the check that would otherwise block
                            // loading them, so the package must be a system app or be signed
                            // like this app.
                            PackageManager pm = context.getPackageManager();
                            // getApplicationInfo throws when the package is not installed, which
                            // the catch below turns into UnsupportedException.
                            if ((pm.getApplicationInfo(cipherPackage, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0
                                    && pm.checkSignatures(context.getPackageName(), cipherPackage)
                                    != PackageManager.SIGNATURE_MATCH) {
                                throw new SecurityException("untrusted cipher package " + cipherPackage);
                            }
                            // The package context also becomes the constructor argument below, so
                            // the cipher runs with that package's context.
                            context = context.createPackageContext(cipherPackage,
                                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                        }
                        Class<?> cipherClass = context.getClassLoader().loadClass("com.vivo.security.VivoSecurityCipher");

                        //获取版本信息
                        Method getVersionMethod = cipherClass.getMethod("getVersion");
                        // Static method, invoked with a null receiver; the version is kept even if
                        // construction then fails.
                        cipherVersion = (String)getVersionMethod.invoke(null);
                        if(Logger.isDebug){
                            Logger.info(TAG, "load Class VivoSecurityCipher Success, version:"+ cipherVersion);
                        }

                        Constructor constructor = cipherClass.getConstructor(Context.class);
                        cipherInstance = constructor.newInstance(context);
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception when getVivoSecurityCipherObj. ", e);
                        throw new UnsupportedException("VivoSecurityCipher.Constructor");
                    }
                } else {
                    // Another thread built the instance while this one waited for the lock.
                    return cipherInstance;
                }
            }
        }

        return cipherInstance;
    }

    /**
     * AES解密
     * @param context Context
     * @param input 要解密的内容
     * @return String
     */
    public static String decryptString(Context context, String input) {
        // Null input gives null, and without a method handle the input comes back unchanged. Any
        // failure, including one thrown inside the cipher, becomes UnsupportedException after
        // logging.
        String output = input;
        if(input == null){
            return null;
        }
        try {
            if(decryptStringMethod == null) {
                decryptStringMethod = getCipherMethod(context, "aesDecryptString", String.class);
            }
            if(decryptStringMethod != null){
                Object instance = getCipherInstance(context);
                output = (String) decryptStringMethod.invoke(instance, input);

                if(Logger.isDebug){
                    Logger.info(TAG, "VivoSecurityCipher.aesDecryptString Success!");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception when aesDecryptString. ", e);
            throw new UnsupportedException("aesDecryptString");
        }

        return output;
    }

    /**
     * Finds a public method that takes the single given parameter type on the instance's runtime
     * class; a missing method is reported as UnsupportedException naming it.
     */
    public static Method getCipherMethod(Context context, String method, Class paramType) {
        try {
            Object vivoSecurity = getCipherInstance(context);
            if(vivoSecurity != null) {
                Class clz = vivoSecurity.getClass();
                return clz.getMethod(method, paramType);
            }
            return null;
        } catch (Exception e) {
            throw new UnsupportedException(method);
        }
    }

    /**
     * 对二进制数据进行AES加密
     * @param context Context
     * @param input 要加密的内容
     * @return byte[]
     */
    public static byte[] encryptBinary(Context context, byte[] input) {
        // Same flow as decryptString: null input gives null, and any failure becomes
        // UnsupportedException.
        byte[] output =input;
        if (input == null)
            return null;
        try {
            if (encryptBinaryMethod == null) {
                encryptBinaryMethod = getCipherMethod(context, "aesEncryptBinary", byte[].class);
            }
            if (encryptBinaryMethod != null) {
                output = (byte[]) encryptBinaryMethod.invoke(getCipherInstance(context), new Object[]{input});

                if(Logger.isDebug){
                    Logger.info(TAG, "VivoSecurityCipher.aesEncryptBinary Success!");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception when aesEncryptBinary. ", e);
            throw new UnsupportedException("aesEncryptBinary");
        }
        return output;
    }

    /**
     * Sets the package before building so that the load path can use it; once an instance exists,
     * later calls change the field but not the stored instance. Errors are only logged, so the
     * build is retried on first use.
     */
    public static void init(Context context, String cipherPkg) {
        cipherPackage = cipherPkg;
        try {
            getCipherInstance(context);
        } catch (Exception e) {
            Logger.error(TAG, "Exception when SecurityUtil.init ", e);
        }
    }
}
