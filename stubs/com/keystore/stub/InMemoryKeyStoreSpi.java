// Stand-in for the device's "AndroidKeyStore" key store (see AndroidKeyStoreProvider): secret keys
// kept in memory for the life of the process, shared by every KeyStore instance like the device's.
package com.keystore.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class InMemoryKeyStoreSpi extends KeyStoreSpi {
    static final Map<String, Key> keys = Collections.synchronizedMap(new LinkedHashMap<String, Key>());
    static final Map<String, Date> created = Collections.synchronizedMap(new LinkedHashMap<String, Date>());

    static void putKey(String alias, Key key) {
        keys.put(alias, key);
        created.put(alias, new Date());
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return keys.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return created.get(alias);
    }

    /**
     * Stores the given key object itself, so engineGetKey returns that same object with its bytes,
     * where the device imports the key and returns its own.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        putKey(alias, key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    /**
     * Only secret keys are kept: unlike the device's key store, which holds trusted certificates,
     * this stub refuses them and never reports a certificate entry.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Certificates are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        keys.remove(alias);
        created.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (keys) {
            return Collections.enumeration(new java.util.ArrayList<String>(keys.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return keys.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return keys.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The key store is not stored to a stream");
    }

    /**
     * Nothing to read: the keys live in memory, as on the device they live in the key store.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
