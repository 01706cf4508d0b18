package org.jalrenor.client5.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.annotation.Nonnull;

/**
 * Provides a keystore read from a stream. The stream is read once, when the provider is created,
 * so the store can be provided any number of times.
 */
public class InputStreamKeyStoreProvider implements KeyStoreProvider {
    private final byte[] keyStoreData;
    private final char[] password;

    public InputStreamKeyStoreProvider(InputStream keyStoreStream, String password) throws KeyStoreProviderException {
        if (keyStoreStream == null) {
            throw new KeyStoreProviderException("Keystore stream is required");
        }
        try {
            this.keyStoreData = keyStoreStream.readAllBytes();
        } catch (IOException e) {
            throw new KeyStoreProviderException("Unable to read the keystore stream", e);
        }
        this.password = password == null ? null : password.toCharArray();
    }

    @Nonnull
    @Override
    public KeyStore provide() throws KeyStoreException {
        return load(new ByteArrayInputStream(keyStoreData), password);
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    /**
     * Loads a store of the default type; a failure to load it, bad data or a wrong password
     * among them, is reported as a KeyStoreException.
     */
    static KeyStore load(InputStream keyStoreStream, char[] password) throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            keyStore.load(keyStoreStream, password);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("Unable to load the keystore", e);
        }
        return keyStore;
    }
}
