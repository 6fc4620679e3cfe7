/*
 * Provides an in-memory "AndroidKeyStore" security provider for JVM tests. Its AES key generator
 * and key store share the static KEYS map: generating a key stores it under the alias from the
 * KeyGenParameterSpec, and the store reads, lists and deletes entries in that same map. install
 * and uninstall empty the map and add or remove the provider around a test.
 */
package com.aldevex.accounts;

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

/**
 * The device's key store ("AndroidKeyStore"), which the JVM under Robolectric lacks: its AES key
 * generator keeps each new key under the alias of its KeyGenParameterSpec, and its key store gives
 * the key back by that alias. Keys live in memory for one test.
 */
final class DeviceKeyStore extends Provider
{
    private static final String NAME = "AndroidKeyStore";
    /**
     * Static because the security framework creates Generator and Store instances by class name,
     * so this map is the only state they can share; as a ConcurrentHashMap it rejects null aliases
     * and null keys.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<String, Key>();

    private DeviceKeyStore()
    {
        // The provider name must be "AndroidKeyStore" so that lookups made by that name resolve
        // here.
        super(NAME, 1.0, "Device key store for tests");
        // Registered by class name, so both SPI classes must stay public with a no-argument
        // constructor.
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static void install()
    {
        KEYS.clear();
        // Removes any earlier instance first, because addProvider does not add a provider whose
        // name is already installed.
        Security.removeProvider(NAME);
        // addProvider puts this provider last, so it answers requests made by its name, while a
        // plain AES lookup can still be served by an earlier provider.
        Security.addProvider(new DeviceKeyStore());
    }

    static void uninstall()
    {
        Security.removeProvider(NAME);
        KEYS.clear();
    }

    public static final class Generator extends KeyGeneratorSpi
    {
        private String alias;
        /**
         * Replaced only when init passes a non-null source.
         */
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random)
        {
            // Keys can be made only through the spec form of init, because the alias comes from
            // the spec.
            throw new IllegalStateException("The device key store needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        {
            // Any other spec type fails with ClassCastException; the alias is kept for the next
            // generated key.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (random != null)
            {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            throw new IllegalStateException("The device key store needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            // Always makes a 256-bit key (32 bytes), whatever key size the spec asks for.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A key generated under an alias that is already in use replaces the earlier one;
            // generating before a spec init leaves the alias null, and this put throws
            // NullPointerException.
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            // Holds only secret keys, so there is no certificate data to give back.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            // Stores the key under the alias, ignoring the password and the chain.
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            // Raw key bytes are not accepted; only Key objects can be stored.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            // Enumerates the live key set of the shared map.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            // Every entry is a key entry, since certificates are never stored.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        /**
         * Does nothing, so nothing is written out and keys last only until the map is cleared.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
        }

        /**
         * Does nothing, so the load call that KeyStore requires before use succeeds even with a
         * null stream, and loading does not clear keys that are already held.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }
    }
}
