package org.jalrenor.client5.util;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * Factory for creating KeyStoreProvider instances dynamically.
 * <p>
 * Usage examples:
 * <pre>
 * // From file
 * KeyStoreProvider provider = KeyStoreProviderFactory.getProvider("/path/to/keystore.jks", "password");
 *
 * // From input stream
 * InputStream inputStream = new FileInputStream("keystore.jks");
 * KeyStoreProvider provider = KeyStoreProviderFactory.getProvider(inputStream, "password");
 *
 * // From existing KeyStore
 * KeyStore keyStore = // ... loaded keystore
 * KeyStoreProvider provider = KeyStoreProviderFactory.getProvider(keyStore, "password");
 * </pre>
 */
public class KeyStoreProviderFactory {

    /**
     * Creates a KeyStoreProvider from a file.
     *
     * @param keyStoreLocation the keystore file location
     * @param keyStorePassword password for the keystore
     * @return KeyStoreProvider instance
     * @throws KeyStoreProviderException if provider cannot be created
     */
    public static KeyStoreProvider getProvider(String keyStoreLocation, String keyStorePassword) throws KeyStoreProviderException {
        // Each call builds a new provider; nothing is cached or shared between calls.
        return new FileKeyStoreProvider(keyStoreLocation, keyStorePassword);
    }

    /**
     * Creates a KeyStoreProvider from an input stream.
     *
     * @param keyStoreStream   input stream containing keystore data
     * @param keyStorePassword password for the keystore
     * @return KeyStoreProvider instance
     * @throws KeyStoreProviderException if provider cannot be created
     */
    public static KeyStoreProvider getProvider(InputStream keyStoreStream, String keyStorePassword) throws KeyStoreProviderException {
        // The overload is picked from the static type of the first argument. A bare null literal
        // there is ambiguous between the three overloads and does not compile.
        return new InputStreamKeyStoreProvider(keyStoreStream, keyStorePassword);
    }

    /**
     * Creates a KeyStoreProvider from an existing KeyStore.
     *
     * @param keyStore         existing keystore instance
     * @param keyStorePassword password for the keystore
     * @return KeyStoreProvider instance
     * @throws KeyStoreProviderException if provider cannot be created
     */
    public static KeyStoreProvider getProvider(KeyStore keyStore, String keyStorePassword) throws KeyStoreProviderException {
        // Wraps a store the caller has already loaded; the password is passed on with it.
        return new SimpleKeyStoreProvider(keyStore, keyStorePassword);
    }
}
