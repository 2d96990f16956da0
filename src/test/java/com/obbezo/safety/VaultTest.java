package com.obbezo.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Test public void configRoundTripsEncryptedAndGarbageGivesNull() {
        AndroidKeyStoreStub.install();
        String plain = "{\"me\":\"u7\",\"token\":\"secret\"}";
        String stored = Vault.enc(plain);
        assertFalse(stored.contains("secret"));
        assertEquals(plain, Vault.dec(stored));
        assertNull(Vault.dec("bm90IGEgY2lwaGVyIHRleHQgYXQgYWxs"));
    }
}
