/*
 * Checks that SecureStore.seal output opens back to the sealed bytes, and that altered, null or
 * too-short input opens to null; key storage goes through the in-memory AndroidKeyStore provider.
 */
package com.dorsalor.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    @Before
    public void keystore() {
        // addProvider does nothing when a provider of that name is already installed, so removing
        // first makes this stub the one in use.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void sealedSecretsOpenAgain() {
        byte[] first = SecureStore.seal(bytes("user:alice"));
        byte[] second = SecureStore.seal(bytes("token:42"));
        // Two seals in a row must both open, so sealing a second secret must not spoil the first.
        assertArrayEquals(bytes("user:alice"), SecureStore.open(first));
        assertArrayEquals(bytes("token:42"), SecureStore.open(second));
    }

    @Test
    public void changedByteOrShortInputGivesNull() {
        byte[] sealed = SecureStore.seal(bytes("user:alice"));
        // Flipping the low bit of the last byte must make the sealed bytes fail to open.
        sealed[sealed.length - 1] ^= 1;
        assertNull(SecureStore.open(sealed));
        assertNull(SecureStore.open(null));
        assertNull(SecureStore.open(new byte[12]));
    }
}
