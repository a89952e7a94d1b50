/*
 * Covers SecurityUtil.init and AesCipher from three sides. init with a plain user package leaves
 * cipherInstance null, while a package flagged FLAG_SYSTEM yields one. Encrypting the same text
 * twice gives two different outputs that both decrypt. A Base64 string sealed directly with the
 * key's own gcmParameterSpec also decrypts. key() and set() build the KeyStoreCipher by setting
 * its fields through reflection.
 */
package com.vivo.analytics.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher code is loaded only from a system app or one signed like this app, and each text is
 * sealed under a fresh IV while texts stored under the key's own IV still read.
 */
@RunWith(RobolectricTestRunner.class)
public class CipherSafetyTest {

    @Test
    public void cipherCodeLoadsOnlyFromASystemOrSameSignedApp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Apart from the package name, the two installs differ only in their flags, so the pair
        // isolates the system-app check.
        install(app, "cipher.user", 0);
        install(app, "cipher.system", ApplicationInfo.FLAG_SYSTEM);

        SecurityUtil.init(app, "cipher.user");
        assertNull(SecurityUtil.cipherInstance);

        SecurityUtil.init(app, "cipher.system");
        assertNotNull(SecurityUtil.cipherInstance);
    }

    @Test
    public void sameTextSealsDifferentlyEachTimeAndReadsBack() throws Exception {
        final AesCipher cipher = new AesCipher(RuntimeEnvironment.getApplication(), "test", key());

        final String first = cipher.encrypt("imei=86001");
        final String second = cipher.encrypt("imei=86001");

        // Both differing outputs still decrypt, so each output carries what decrypt needs to undo
        // it.
        assertNotEquals(first, second);
        assertEquals("imei=86001", cipher.decrypt(first));
        assertEquals("imei=86001", cipher.decrypt(second));
    }

    @Test
    public void textStoredUnderTheKeysOwnIvStillReads() throws Exception {
        final KeyStoreCipher key = key();
        final Cipher old = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypting with the key's secretKey and gcmParameterSpec, and storing no IV beside the
        // result, produces text sealed under the key's own IV.
        old.init(Cipher.ENCRYPT_MODE, key.secretKey, key.gcmParameterSpec);
        final String stored = Base64.encodeToString(old.doFinal("imei=86001".getBytes()), Base64.DEFAULT);

        assertEquals("imei=86001", new AesCipher(RuntimeEnvironment.getApplication(), "test", key).decrypt(stored));
    }

    /**
     * Registers a package with Robolectric's shadow package manager. packageName is set on both
     * the PackageInfo and its ApplicationInfo so they agree.
     */
    private static void install(Application app, String packageName, int flags) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A key as restored from its payload; Robolectric has no AndroidKeyStore to unseal one. */
    private static KeyStoreCipher key() throws Exception {
        // The cipher reads secretKey and gcmParameterSpec, which are set by reflection below with
        // lengths taken from KeyStoreCipher's constants.
        final KeyStoreCipher key = new KeyStoreCipher(AesCipher.KEY_ALIAS, "");
        set(key, "secretKey", new SecretKeySpec(new byte[KeyStoreCipher.KEY_LENGTH], "AES"));
        set(key, "gcmParameterSpec", new GCMParameterSpec(KeyStoreCipher.TAG_LENGTH_BITS,
                new byte[KeyStoreCipher.IV_LENGTH]));
        return key;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getField finds only public fields, inherited ones included, so renaming secretKey or
        // gcmParameterSpec, or narrowing their visibility, makes this throw NoSuchFieldException.
        final Field field = KeyStoreCipher.class.getField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
