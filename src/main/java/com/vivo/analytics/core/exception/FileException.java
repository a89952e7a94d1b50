/*
 * Unchecked exception whose message is built by StringUtils.concatThree from "File: ", the given
 * text and ", operate Exception!".
 */
package com.vivo.analytics.core.exception;

import app.util.text.StringUtils;

import com.vivo.analytics.Keep;

@Keep
public class FileException extends RuntimeException {

    public FileException(String msg) {
        super(StringUtils.concatThree("File: ",msg,", operate Exception!"));
    }
}
