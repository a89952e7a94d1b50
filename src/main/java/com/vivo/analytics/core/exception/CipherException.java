/*
 * Unchecked exception whose message is the given text after the prefix "CipherException:", joined
 * by StringUtils.concat.
 */
package com.vivo.analytics.core.exception;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;

/**
 * 加解密异常
 */
@Keep
public class CipherException extends RuntimeException {

    public CipherException(String message) {
        super(StringUtils.concat("CipherException:", message));
    }
}
