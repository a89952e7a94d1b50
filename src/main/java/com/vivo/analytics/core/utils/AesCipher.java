/*
 * Encrypts and decrypts strings with AES in GCM mode, using a key held by a `KeyStoreCipher`.
 * `create` rebuilds that holder from a payload stored in private `SharedPreferences`, or makes a
 * fresh one and persists its payload. `getInstance` keeps one process-wide instance. `encrypt`
 * puts a random IV in front of the sealed bytes and Base64-encodes the result. `decrypt` reads
 * that layout back and falls back to the holder's own GCM spec for texts without a leading IV.
 * Failures are recorded with `WarnExceptionCacheManager` and rethrown without being wrapped.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.warn.WarnExceptionCacheManager;
import com.vivo.analytics.core.exception.CipherException;
import com.vivo.analytics.core.exception.FileException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AesCipher {
    public static final String TAG = "AESCipher";
    // 后续需要兼容，不可以修改！！！
    public static final String KEY_PREFIX = "analytics_cipher_seckey";
    /**
     * Alias passed to both `KeyStoreCipher` constructors, so a new key and a restored one share
     * the same alias.
     */
    public final static String KEY_ALIAS = "v_dataanalytics_key_alias_common";
    /**
     * Preference entry under which the holder's encoded payload is stored.
     */
    public static final String ENCRYPTED_KEY_NAME = "enc-dec-cip-sec-k";
    /**
     * Monitor guarding the creation of the singleton in `getInstance`.
     */
    public final static byte[] LOCK = new byte[1];

    public final Context context;
    public final String suffix;
    /**
     * Volatile so that the unlocked first check in `getInstance` sees a fully constructed object.
     */
    public volatile static AesCipher instance;
    public final KeyStoreCipher keyHolder;

    public AesCipher(Context context, String suffix, KeyStoreCipher keyHolder) {
        this.context = context;
        this.suffix = suffix;
        this.keyHolder = keyHolder;
    }

    /**
     * Double-checked locking: the context and suffix of the first successful call win, and later
     * suffixes are ignored. If `create` returns null, `instance` stays null and the next call
     * tries again.
     */
    public static AesCipher getInstance(Context context, String suffix) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = create(context, suffix);
                }
            }
        }
        return instance;
    }

    public static AesCipher create(Context context, String suffix) {
        Logger.d(TAG, "newInstance.");
        KeyStoreCipher keyStoreCipher = null;
        // The preferences file name is the prefix plus "-" and the suffix, for example suffix
        // "abc" gives "analytics_cipher_seckey-abc"; an empty suffix uses the prefix alone.
        StringBuilder keyName = new StringBuilder(KEY_PREFIX);
        if (!TextUtils.isEmpty(suffix)) {
            keyName.append("-").append(suffix);
        }
        String name = keyName.toString();
        SharedPreferences sharedPreferences = FBEUtil.getFbeSharedPreferences(context, name, Context.MODE_PRIVATE);
        // A single retry with identical arguments before giving up.
        if (sharedPreferences == null) {
            sharedPreferences = FBEUtil.getFbeSharedPreferences(context, name, Context.MODE_PRIVATE);
        }
        // With no preferences available, a `FileException` is recorded and null is returned
        // instead of throwing.
        if (sharedPreferences == null) {
            WarnExceptionCacheManager.addException(context, suffix, "cipher", new FileException(name));
            return null;
        }
        String encodedKey = sharedPreferences.getString(ENCRYPTED_KEY_NAME, null);
        Logger.d(TAG, "read encryptedKey, exists: " + !TextUtils.isEmpty(encodedKey));
        try {
            // The stored payload is tried first; if rebuilding from it throws, the error is
            // recorded and the code falls through to make a new key, whose payload then replaces
            // the stored one.
            if (!TextUtils.isEmpty(encodedKey)) {
                // 获取SecretKey
                try {
                    keyStoreCipher = new KeyStoreCipher(KEY_ALIAS, encodedKey);
                } catch (Exception e) {
                    WarnExceptionCacheManager.addException(context, suffix, "cipher", e);
                    Logger.e(TAG, "decodeEncryptedKey Exception: ", e);
                }
            }
            if (keyStoreCipher == null) {
                keyStoreCipher = new KeyStoreCipher(KEY_ALIAS);
                // Only a ready holder is persisted; a non-ready holder is still wrapped and
                // returned, so `isKeyValid` is false and `encrypt`/`decrypt` throw
                // `CipherException`.
                if (keyStoreCipher.isReady()) {
                    // 写入文件
                    String payload = keyStoreCipher.encodedPayload;
                    // `commit` writes synchronously; its result is only logged, so a failed write
                    // means the next `create` makes yet another key.
                    boolean succ = sharedPreferences.edit().putString(ENCRYPTED_KEY_NAME, payload).commit();
                    if (Logger.debugEnabled) {
                        Logger.i(TAG, "commit new encryptedKey, success:" + succ);
                    }
                }
            }
            return new AesCipher(context, suffix, keyStoreCipher);
        } catch (Exception e) {
            Logger.e(TAG, "AesCipher newInstance Exception: ", e);
            WarnExceptionCacheManager.addException(context, suffix, "cipher", e);
            // Rethrows the original exception, checked or not, without declaring it; the `throw`
            // keyword only satisfies the compiler's flow check.
            throw sneakyThrow(e);
        }
    }

    /**
     * Null when no usable key exists; otherwise the payload that `create` persists.
     */
    public String getEncryptedKey() {
        return isKeyValid() ? keyHolder.encodedPayload : null;
    }

    /**
     * Base64 decoding happens before the key check, so malformed input fails with the decoder's
     * exception rather than `CipherException`.
     */
    public String decrypt(String cipherText) {
        long time = System.currentTimeMillis();
        // Base64解码得到密文字节
        byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] decrypted;
        if (keyHolder == null || !keyHolder.isReady()) {
            Logger.d(TAG, "None Valid KeySpe!");
            throw new CipherException("None Valid KeySpe!");
        }
        decrypted = decryptBytes(keyHolder.secretKey, encrypted);
        // Uses the platform default charset, matching the `getBytes()` call in `encrypt`.
        String str = new String(decrypted);
        long time1 = System.currentTimeMillis();
        Logger.d(TAG, "decrypt time:" + (time1 - time) + ", cipherText:" + cipherText);
        return str;
    }

    private byte[] decryptBytes(SecretKey cipherKey, byte[] encrypted) {
        byte[] decrypted = new byte[0];
        Exception exception = null;
        try{
            // Expected input layout is the IV followed by the ciphertext and GCM tag, as written
            // by `encrypt`.
            final Cipher cipher = Cipher.getInstance(KeyStoreCipher.CIPHER_TRANSFORMATION);
            try {
                // The IV that encrypt put in front of the text.
                cipher.init(Cipher.DECRYPT_MODE, cipherKey, new GCMParameterSpec(
                        KeyStoreCipher.TAG_LENGTH_BITS, encrypted, 0, KeyStoreCipher.IV_LENGTH));
                // Authenticates and decrypts only the bytes after the IV; a tag mismatch raises a
                // `GeneralSecurityException` and triggers the fallback below.
                decrypted = cipher.doFinal(encrypted, KeyStoreCipher.IV_LENGTH,
                        encrypted.length - KeyStoreCipher.IV_LENGTH);
            } catch (GeneralSecurityException e) {
                // Texts stored before were sealed under the key's own IV.
                if (keyHolder != null) {
                    cipher.init(Cipher.DECRYPT_MODE, cipherKey, keyHolder.gcmParameterSpec);
                }
                // The fallback treats the whole buffer as ciphertext, because such texts carry no
                // leading IV.
                decrypted = cipher.doFinal(encrypted);
            }
        }catch (Exception e){
            exception = e;
            Logger.e(TAG,"decrypt Exception: ", e);
            WarnExceptionCacheManager.addException(context, suffix, "cipher", e);
        }finally {
            // Rethrows from `finally`, so the return below is reached only when decryption
            // succeeded.
            if(exception != null){
                throw sneakyThrow(exception);
            }
        }
        return decrypted;
    }

    public String encrypt(String text) {
        long time = System.currentTimeMillis();
        String encrypted = null;
        Exception exception = null;
        // A null or empty text returns null without touching the key.
        if (!TextUtils.isEmpty(text)) {
            byte[] input = text.getBytes();
            if (keyHolder == null || !keyHolder.isReady()) {
                Logger.d(TAG, "None Valid KeySpe!");
                throw new CipherException("None Valid KeySpe!");
            }
            try{
                final Cipher cipher = Cipher.getInstance(KeyStoreCipher.CIPHER_TRANSFORMATION);
                // A fresh IV for every text, kept in front of it: GCM must never seal two texts
                // under the same key and IV.
                final byte[] iv = new byte[KeyStoreCipher.IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keyHolder.secretKey,
                        new GCMParameterSpec(KeyStoreCipher.TAG_LENGTH_BITS, iv));
                final byte[] sealed = cipher.doFinal(input);
                // Output is the IV followed by the sealed bytes; for example, a 5-byte text gives
                // IV_LENGTH + 5 + TAG_LENGTH_BITS/8 bytes before Base64, since GCM appends its
                // tag.
                final byte[] output = Arrays.copyOf(iv, iv.length + sealed.length);
                System.arraycopy(sealed, 0, output, iv.length, sealed.length);
                encrypted = Base64.encodeToString(output, Base64.DEFAULT);
            }catch (Exception e){
                exception = e;
                Logger.e(TAG,"encrypt Exception: ", e);
                WarnExceptionCacheManager.addException(context, suffix, "cipher", e);
            }finally {
                if(exception != null){
                    throw sneakyThrow(exception);
                }
            }
        }
        long time1 = System.currentTimeMillis();
        Logger.d(TAG, "encrypt time:" + (time1 - time) + ", cipherText:" + encrypted);
        return encrypted;
    }

    /**
     * True only when a holder exists and reports itself ready; `encrypt` and `decrypt` throw when
     * this would be false.
     */
    public boolean isKeyValid() {
        return keyHolder != null && keyHolder.isReady();
    }

    // 不声明受检异常，将原异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to `T` is erased at runtime, so the throwable propagates unchanged; the
        // declared return type lets callers write `throw sneakyThrow(e)`.
        throw (T) throwable;
    }
}
