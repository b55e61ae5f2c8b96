/*
 * Encrypts and decrypts small byte arrays with one AES-GCM key that lives in the Android Keystore
 * under a fixed alias, creating the key on first use. seal returns the IV followed by ciphertext
 * and tag. open splits that input after 12 bytes and authenticates it with the same constant
 * associated data, so only output sealed with this key is accepted. Both methods return null
 * instead of throwing, and log only the exception's class name.
 */
package com.dorsalor.launcher;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Android Keystore-backed protection for persisted launcher secrets.
 *
 * <p>Data is sealed with an AES-256-GCM key kept in the platform KeyStore;
 * the sealed form is the IV followed by the ciphertext and tag.</p>
 */
public final class SecureStore {
    /**
     * The key is looked up by this alias, so data sealed under one alias cannot be opened after
     * the alias changes, because a new key is generated.
     */
    private static final String ALIAS = "dorsalor_remember_login_v1";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * Bound into the authentication tag; seal and open must use identical bytes or decryption
     * fails.
     */
    private static final byte[] AAD =
            "DorsalorWorld.RememberLogin.v1".getBytes(StandardCharsets.US_ASCII);

    private SecureStore() {}

    /**
     * Synchronized so that concurrent first calls cannot both generate a key under the alias. An
     * existing secret-key entry is reused.
     */
    private static synchronized SecretKey key() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        final KeyStore.Entry existing = keyStore.getEntry(ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();

        final KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    public static byte[] seal(byte[] plaintext) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied; because randomized encryption is required, the cipher creates a
            // fresh IV, which is read back with getIV().
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            final byte[] ciphertext = cipher.doFinal(plaintext);
            final byte[] iv = cipher.getIV();
            // The output layout is IV bytes, then ciphertext with the 128-bit tag appended.
            return ByteBuffer.allocate(iv.length + ciphertext.length)
                    .put(iv).put(ciphertext).array();
        } catch (Throwable t) {
            Log.w("Dorsalor", "SecureStore.seal failed: " + t.getClass().getSimpleName());
            return null;
        }
    }

    public static byte[] open(byte[] sealed) {
        try {
            // Input must be longer than the 12-byte IV; null or shorter input returns null without
            // touching the keystore.
            if (sealed == null || sealed.length <= IV_BYTES) return null;
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from the first 12 bytes of the sealed input.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES));
            cipher.updateAAD(AAD);
            // doFinal checks the tag, so tampered data, the wrong key or mismatched associated
            // data throws, and the catch turns that into null.
            return cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
        } catch (Throwable t) {
            Log.w("Dorsalor", "SecureStore.open failed: " + t.getClass().getSimpleName());
            return null;
        }
    }
}
