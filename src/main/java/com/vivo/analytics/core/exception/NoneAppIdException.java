/*
 * Unchecked exception for a missing app ID. Its check helper either throws it or only logs it,
 * depending on allBeRemoved.
 */
package com.vivo.analytics.core.exception;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;

/**
 * <p> APPID空异常
 */
@Keep
public class NoneAppIdException extends RuntimeException {

    public static final String TAG = "NoneAppIdException";

    public NoneAppIdException() {
    }

    public NoneAppIdException(String msg) {
        super(msg);
    }

    public NoneAppIdException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public NoneAppIdException(Throwable throwable) {
        super(throwable);
    }

    /**
     * When check is false, this throws if allBeRemoved is true; otherwise it logs the exception
     * with its stack trace and returns normally. A true check does nothing.
     */
    public static void check(boolean check, String msg, boolean allBeRemoved) {
        if (!check) {
            NoneAppIdException e = new NoneAppIdException(msg);
            if (allBeRemoved) {
                throw e;
            } else {
                Logger.e(TAG, "appId is null or 0 exception!!", e);
            }
        }
    }
}
