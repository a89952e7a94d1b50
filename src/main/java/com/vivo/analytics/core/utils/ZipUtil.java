/*
 * Gzip helpers: compress wraps a byte array in gzip format, and decompressString reverses gzip
 * data carried in a String. Both return null for null or empty input.
 */
package com.vivo.analytics.core.utils;

import com.vivo.analytics.internal.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ZipUtil {
    private static final String TAG = "ZipUtil";
    private static final int BUFFER_SIZE = 256;

    // The string carries the gzip bytes one char per byte (ISO-8859-1).
    public static byte[] decompressString(String codeString) throws IOException {
        if (codeString == null || codeString.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the gzip bytes come back
        // unchanged; chars above 255 cannot be carried this way.
        ByteArrayInputStream in = new ByteArrayInputStream(codeString.getBytes("ISO-8859-1"));
        try (GZIPInputStream gunzip = new GZIPInputStream(in)) {
            byte[] buff = new byte[BUFFER_SIZE];
            int n;
            // read returns -1 at end of stream; a 0-byte read writes nothing and the loop
            // continues.
            while ((n = gunzip.read(buff)) >= 0) {
                out.write(buff, 0, n);
            }
        }
        return out.toByteArray();
    }

    public static byte[] compress(byte[] strBytes) {
        if (strBytes == null || strBytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(strBytes);
        } catch (Exception e) {
            Logger.error(TAG, "compress error: ", e);
        } finally {
            // Closing finishes the gzip stream and writes its trailer into out, which is why out
            // is read only after this step.
            CommonUtils.closeQuietly(gzip);
        }
        return out.toByteArray();
    }
}
