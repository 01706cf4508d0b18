/*
 * Checks that KeyStoreProviderFactory builds a KeyStoreProvider from a file path, an input stream
 * or an already loaded KeyStore, and that each one yields the same store and password. One
 * in-memory PKCS12 store, holding a single secret key under alias "key" and protected by "secret",
 * feeds all three sources. Failures split by timing: bad stream input throws KeyStoreException
 * only from provide(), while a missing file already fails in getProvider.
 */
package org.jalrenor.client5.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreProviderFactoryTest {

    private static byte[] keyStoreBytes() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty store; setEntry on an uninitialized KeyStore
        // would throw KeyStoreException.
        keyStore.load(null, null);
        // Only the alias is checked later, so the key material here is arbitrary.
        keyStore.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("secret".toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, "secret".toCharArray());
        return out.toByteArray();
    }

    @Test
    void eachSourceProvidesTheLoadedStoreAndItsPassword(@TempDir Path dir) throws Exception {
        byte[] bytes = keyStoreBytes();
        Path file = Files.write(dir.resolve("store.p12"), bytes);
        // Decoded from the same bytes, so the third provider wraps a store that is already loaded.
        KeyStore loaded = KeyStore.getInstance("PKCS12");
        loaded.load(new ByteArrayInputStream(bytes), "secret".toCharArray());

        for (KeyStoreProvider provider : List.of(
                KeyStoreProviderFactory.getProvider(file.toString(), "secret"),
                KeyStoreProviderFactory.getProvider(new ByteArrayInputStream(bytes), "secret"),
                KeyStoreProviderFactory.getProvider(loaded, "secret"))) {
            assertEquals(List.of("key"), Collections.list(provider.provide().aliases()));
            // The repeated call checks that every source can be provided more than once, including
            // the stream source.
            assertEquals(List.of("key"), Collections.list(provider.provide().aliases()));
            assertArrayEquals("secret".toCharArray(), provider.getPassword());
        }
    }

    @Test
    void wrongPasswordBadDataAndMissingFileAreReported(@TempDir Path dir) throws Exception {
        // getProvider sits outside assertThrows, so the wrong password must only surface when
        // provide() reads the stream.
        KeyStoreProvider wrongPassword = KeyStoreProviderFactory.getProvider(new ByteArrayInputStream(keyStoreBytes()), "wrong");
        assertThrows(KeyStoreException.class, wrongPassword::provide);
        // Three bytes are not a PKCS12 store, so loading them fails the same deferred way.
        KeyStoreProvider badData = KeyStoreProviderFactory.getProvider(new ByteArrayInputStream(new byte[] {1, 2, 3}), "secret");
        assertThrows(KeyStoreException.class, badData::provide);
        // A missing path is rejected eagerly, with the factory's own exception rather than
        // KeyStoreException.
        assertThrows(KeyStoreProviderException.class,
                () -> KeyStoreProviderFactory.getProvider(dir.resolve("missing.p12").toString(), "secret"));
    }
}
