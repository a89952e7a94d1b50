/*
 * Unchecked exception for use before initialization. Its check helper either throws it or only
 * logs it, depending on allBeRemoved.
 */
package com.vivo.analytics.core.exception;

import com.vivo.analytics.Keep;
import com.vivo.analytics.internal.log.Logger;

/**
 * <p> 未初始化异常
 */
@Keep
public class UnInitialledException extends RuntimeException {

    public static final String TAG = "UnInitialledException";

    public UnInitialledException() {
    }

    public UnInitialledException(String msg) {
        super(msg);
    }

    public UnInitialledException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public UnInitialledException(Throwable throwable) {
        super(throwable);
    }

    /**
     * When check is false, checkContent becomes the message: allBeRemoved true throws, and false
     * logs with the stack trace and lets the caller carry on. Nothing happens when check is true.
     */
    public static void check(boolean check, String checkContent, boolean allBeRemoved) {
        if (!check) {
            UnInitialledException e = new UnInitialledException(checkContent);
            if (allBeRemoved) {
                throw e;
            } else {
                Logger.e(TAG, "init exception!!", e);
            }
        }
    }
}
