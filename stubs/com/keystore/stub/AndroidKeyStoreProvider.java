// Stand-in for the device's "AndroidKeyStore" security provider, which the JVM under Robolectric
// lacks: an in-memory key store, an AES key generator taking a KeyGenParameterSpec (the key is
// kept under the spec's alias) and "AES/CBC/PKCS7Padding", which is the JVM's PKCS5 padding for
// AES. Tests call install() as the device holds the provider.
package com.keystore.stub;

import java.security.Provider;
import java.security.Security;

public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for the Android key store");
        put("KeyStore." + NAME, InMemoryKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7CipherSpi.class.getName());
    }

    /**
     * Adds the provider, replacing one left by another class loader (another Robolectric sandbox).
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null) {
            if (existing.getClass() == AndroidKeyStoreProvider.class)
                return;
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
