/*
 * Unchecked exception whose message comes from StringUtils.concatThree of "method: ", the given
 * text and ", unsupported!!!".
 */
package com.vivo.analytics.core.exception;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;

@Keep
public class UnsupportedException extends RuntimeException {

    public UnsupportedException(String msg) {
        super(StringUtils.concatThree("method: ", msg, ", unsupported!!!"));
    }
}
