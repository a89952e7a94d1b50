/*
 * Stand-in for the device's security cipher service (com.vivo.security.VivoSecurityCipher), which
 * the analytics SDK loads by reflection (SecurityUtil) to encrypt upload bodies. This stand-in does
 * real AES with its own key, so that the analytics server stand-in can decrypt what the SDK sends.
 * Text encrypted with any other key (such as the encrypted URIs in VisualTransmit) does not
 * decrypt with it.
 */
package com.vivo.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VivoSecurityCipher {
    public static final String VERSION = "standin-1";
    /**
     * Format of an encrypted message: a random 16-byte IV, then AES/CBC/PKCS5Padding of the data.
     */
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY_SEED = "analytics-cipher-stand-in";

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public VivoSecurityCipher(Context context) {
        this.key = createKey();
    }

    public static String getVersion() {
        return VERSION;
    }

    private static SecretKeySpec createKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            byte[] raw = new byte[16];
            System.arraycopy(digest, 0, raw, 0, raw.length);
            return new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] aesEncryptBinary(byte[] input) throws GeneralSecurityException {
        if (input == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(input);
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    public byte[] aesDecryptBinary(byte[] input) throws GeneralSecurityException {
        if (input == null) {
            return null;
        }
        if (input.length < IV_LENGTH) {
            throw new GeneralSecurityException("input shorter than the IV");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(input, 0, IV_LENGTH));
        return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
    }

    /**
     * Decrypts Base64 text made by encrypting UTF-8 text with this cipher's key.
     */
    public String aesDecryptString(String input) throws GeneralSecurityException {
        if (input == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(input, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        return new String(aesDecryptBinary(data), StandardCharsets.UTF_8);
    }
}
