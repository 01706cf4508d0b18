/*
 * Checks at construction that the keystore path is readable and stores the password as chars. Each
 * provide call reopens the file and loads it through InputStreamKeyStoreProvider.load, so changes
 * to the file show on the next call.
 */
package org.jalrenor.client5.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.annotation.Nonnull;

/**
 * Provides a keystore loaded from a file each time it is asked for.
 */
public class FileKeyStoreProvider implements KeyStoreProvider {
    private final Path location;
    private final char[] password;

    public FileKeyStoreProvider(String location, String password) throws KeyStoreProviderException {
        // Readability is checked only here; a file that later disappears or becomes unreadable
        // fails in provide as a KeyStoreException.
        if (location == null || !Files.isReadable(Path.of(location))) {
            throw new KeyStoreProviderException("Keystore file is not readable: " + location);
        }
        this.location = Path.of(location);
        // A null password stays null and is passed as null to KeyStore.load.
        this.password = password == null ? null : password.toCharArray();
    }

    @Nonnull
    @Override
    public KeyStore provide() throws KeyStoreException {
        try (InputStream keyStoreStream = Files.newInputStream(location)) {
            return InputStreamKeyStoreProvider.load(keyStoreStream, password);
        } catch (IOException e) {
            throw new KeyStoreException("Unable to read the keystore file " + location, e);
        }
    }

    @Override
    public char[] getPassword() {
        return password;
    }
}
