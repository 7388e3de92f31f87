// Stand-in for the device's "AndroidKeyStore" AES key generator (see AndroidKeyStoreProvider): it
// takes the KeyGenParameterSpec and keeps the new key in the key store under the spec's alias.
package com.keystore.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGeneratorSpi extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
        spec = (KeyGenParameterSpec) params;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null)
            throw new IllegalStateException("Not initialized");
        int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
        byte[] bytes = new byte[bits / 8];
        random.nextBytes(bytes);
        // Gives a plain SecretKeySpec whose getEncoded returns the key bytes, unlike the device,
        // whose key store keys return null; the spec's purposes and modes go unused.
        SecretKey key = new SecretKeySpec(bytes, "AES");
        InMemoryKeyStoreSpi.putKey(spec.getKeystoreAlias(), key);
        return key;
    }
}
