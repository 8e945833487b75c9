// Stand-in for the device's Android Keystore under Robolectric: a java.security.Provider named
// "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec. Keys
// live in memory for the life of the JVM, under the alias the spec names.
package com.drameza.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static synchronized void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider()); }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Gives null for every alias, whereas the Android Keystore gives an existing entry's
         * creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected SecretKey engineGenerateKey() {
            // The key is a plain SecretKeySpec whose getEncoded gives the raw bytes, and the
            // spec's purposes, block modes and paddings are ignored, while the Android Keystore
            // keeps key material inside the keystore, gives null from getEncoded and enforces
            // those limits.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8]; new SecureRandom().nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES"); keys.put(spec.getKeystoreAlias(), key); return key;
        }
    }
}
