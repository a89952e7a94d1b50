/*
 * Wraps a random AES key and GCM IV under a key kept in the Android keystore, so the pair can be
 * stored as text and recovered later. The one-argument constructor draws 12 IV bytes and 16 key
 * bytes and has encrypt seal them under the keystore key for the alias. The two-argument
 * constructor passes a stored string to decrypt and, when the result is 28 bytes, splits it back
 * into IV and key. Both paths go through getOrCreateKey, which loads the keystore once into a
 * shared static field and creates the alias key on first use. isReady reports whether a usable key
 * and IV were obtained.
 */
package com.vivo.analytics.core.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import app.util.text.StringUtils;

import com.vivo.analytics.internal.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCipher {

  public static final String TAG = "KeySpec";

  public final static String ANDROID_KEY_STORE = "AndroidKeyStore";
  public final static String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
  public final static String KEY_ALGORITHM = "AES";
  /**
   * ISO-8859-1 maps each byte value 0–255 to exactly one character, which is why the 28 random
   * bytes become a String with it in encrypt and are read back with it in the second constructor.
   */
  public final static String CHARSET_NAME = "ISO8859-1";
  public final static int KEY_LENGTH = 16;
  public final static int IV_LENGTH = 12;
  public final static int TAG_LENGTH_BITS = 128;

  /**
   * Shared by every instance and alias; assigned only inside the lock in getOrCreateKey, and
   * volatile so the unlocked first check sees a fully loaded store.
   */
  public static volatile KeyStore keyStore;
  public static final byte[] KEY_STORE_LOCK = new byte[1];

  public final String alias;
  public final String encodedPayload;
  public final SecretKey secretKey;
  public final GCMParameterSpec gcmParameterSpec;

  /**
   * Creates new key material; encodedPayload is the sealed form a caller can persist and later
   * hand to the two-argument constructor with the same alias.
   */
  public KeyStoreCipher(String alias) {
    this.alias = alias;

    final SecureRandom secureRandom = new SecureRandom();

    final byte[] iv = new byte[IV_LENGTH];
    secureRandom.nextBytes(iv);

    final byte[] key = new byte[KEY_LENGTH];
    secureRandom.nextBytes(key);

    this.encodedPayload = encrypt(alias, iv, key);
    this.secretKey = new SecretKeySpec(key, KEY_ALGORITHM);
    this.gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
  }

  /**
   * A keystore decryption failure is rethrown by decrypt rather than caught here, so only a null
   * or wrongly sized result ends in a not-ready instance.
   */
  public KeyStoreCipher(String alias, String encodedPayload) {
    this.alias = alias;
    this.encodedPayload = encodedPayload;

    final String decryptPayload = decrypt(alias, encodedPayload);

    GCMParameterSpec gcmParameterSpec = null;
    SecretKeySpec secretKeySpec = null;

    if (decryptPayload != null) {
      try {
        byte[] payLoadBytes = decryptPayload.getBytes(CHARSET_NAME);
        // Payload layout: IV followed by the raw AES key.
        if (payLoadBytes.length == (IV_LENGTH + KEY_LENGTH)) {

          final byte[] iv = new byte[IV_LENGTH];
          final byte[] keyBytes = new byte[KEY_LENGTH];

          System.arraycopy(payLoadBytes, 0, iv, 0, iv.length);
          System.arraycopy(payLoadBytes, iv.length, keyBytes, 0, keyBytes.length);

          secretKeySpec = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
          gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
        }
      } catch (UnsupportedEncodingException e) {
        throw sneakyThrow(e);
      }
    }
    // Both stay null when the payload was empty or did not decode to exactly 28 bytes, which
    // isReady reports as false.
    this.secretKey = secretKeySpec;
    this.gcmParameterSpec = gcmParameterSpec;
  }

  public boolean isReady() {
    return secretKey != null && gcmParameterSpec != null;
  }

  public static String decrypt(String alias, String encodedPayload) {
    try {
      long start = System.currentTimeMillis();

      String result = null;
      if (!TextUtils.isEmpty(encodedPayload)) {
        final byte[] payLoadBytes = Base64.decode(encodedPayload, Base64.DEFAULT);

        long getPayLoadTime = System.currentTimeMillis();

        // The leading 12 bytes are the IV the keystore cipher chose in encrypt, not the data IV
        // carried inside the payload; the rest is ciphertext followed by the 16-byte GCM tag.
        final byte[] iv = Arrays.copyOfRange(payLoadBytes, 0, IV_LENGTH);
        final byte[] encrypted = Arrays.copyOfRange(payLoadBytes, IV_LENGTH, payLoadBytes.length);

        // If the alias has no key yet, a new one is generated here, so an older payload cannot
        // authenticate and doFinal throws.
        final SecretKey secretKey = getOrCreateKey(alias);

        long getKeyTime = System.currentTimeMillis();

        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

        long getCipherTime = System.currentTimeMillis();

        final GCMParameterSpec params = new GCMParameterSpec(TAG_LENGTH_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

        long initCipherTime = System.currentTimeMillis();

        final byte[] bytes = cipher.doFinal(encrypted);
        result = new String(bytes);

        long decryptEndTime = System.currentTimeMillis();

        if (Logger.DEBUG) {
          Logger.w(TAG, StringUtils.newBuilder("decryptWithKeyStore decrypt time:")
              .append((decryptEndTime - start))
              .toString());
        }
      }

      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Seals IV then key under the alias key. Sizes: 12 + 16 = 28 plaintext bytes, GCM adds a 16-byte
   * tag for 44, and prefixing the 12-byte cipher IV gives 56 bytes, which Base64 writes as 76
   * characters.
   */
  public static String encrypt(
      String alias, byte[] ivBytes, byte[] keyBytes) {
    try {
      long start = System.currentTimeMillis();

      String result = null;

      int payLoadSize = IV_LENGTH + KEY_LENGTH;
      final byte[] payLoadBytes = new byte[payLoadSize];
      System.arraycopy(ivBytes, 0, payLoadBytes, 0, IV_LENGTH);
      System.arraycopy(keyBytes, 0, payLoadBytes, IV_LENGTH, KEY_LENGTH);

      final String payload = new String(payLoadBytes, CHARSET_NAME);

      if (!TextUtils.isEmpty(payload)) {

        final SecretKey secretKey = getOrCreateKey(alias);
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);

        if (secretKey == null) {
          Logger.w(TAG, "encrypt fail, secretKey is NULL! ");

          // Without a keystore key the 28-character payload is returned as it is, not
          // Base64-encoded.
          result = payload;
        } else {
          // No parameters are passed, so the keystore provider picks a fresh IV; it is read back
          // through getIV and stored ahead of the ciphertext because decrypt needs it to build its
          // GCMParameterSpec.
          cipher.init(Cipher.ENCRYPT_MODE, secretKey);

          long initEndTime = System.currentTimeMillis();

          byte[] bytes = cipher.doFinal(payload.getBytes());

          final byte[] data = new byte[IV_LENGTH + bytes.length];

          long doFinalTime = System.currentTimeMillis();

          System.arraycopy(cipher.getIV(), 0, data, 0, IV_LENGTH);
          System.arraycopy(bytes, 0, data, IV_LENGTH, bytes.length);
          result = Base64.encodeToString(data, Base64.DEFAULT);

          long encryptEndTime = System.currentTimeMillis();

          if (Logger.DEBUG) {
            Logger.w(TAG, StringUtils.newBuilder("encryptWithKeyStore encrypt time:")
                .append((encryptEndTime - start))
                .append(", result:").append(result)
                .toString());
          }
        }
      } else {
        result = Base64.encodeToString(payload.getBytes(), Base64.DEFAULT);
      }

      return result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static SecretKey getOrCreateKey(String alias) throws IOException,
      InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableEntryException, CertificateException {

    if (keyStore == null) {
      // Double-checked locking: only the first caller pays for KeyStore.load, and later callers
      // skip the lock once keyStore is set.
      synchronized (KEY_STORE_LOCK) {
        if (keyStore == null) {
          // Published only once loaded, so other threads never see an unloaded keystore.
          final KeyStore loaded = KeyStore.getInstance(ANDROID_KEY_STORE);
          loaded.load(null);
          keyStore = loaded;
        }
      }
    }

    if (keyStore == null) {
      return null;
    }

    // Reusing the stored entry is what lets earlier payloads decrypt; the cast expects the alias
    // to hold a secret key.
    if (keyStore.containsAlias(alias)) {
      final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(null);
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, protection))
          .getSecretKey();
    }

    // Generated by the AndroidKeyStore provider and saved under the alias, so the next call finds
    // it through containsAlias.
    final KeyGenerator keyGenerator = KeyGenerator
        .getInstance(KEY_ALGORITHM, ANDROID_KEY_STORE);

    // GCM with no padding matches CIPHER_TRANSFORMATION; the keystore refuses a Cipher whose mode
    // or padding the key was not generated for.
    final KeyGenParameterSpec keySpec = (new KeyGenParameterSpec.Builder(alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build();

    keyGenerator.init(keySpec);
    return keyGenerator.generateKey();
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so nothing checks it and the throwable leaves
    // unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
