/*
 * Registers a JCA provider named "AndroidKeyStore" whose key store and RSA key pair generator
 * share one in-memory map from alias to key pair. A pair the generator creates under a spec's
 * alias can then be read back through the KeyStore API. Nothing is persisted: the map lives as
 * long as the JVM and outlasts each sandbox.
 */
package com.selvero.xyxpos.testing

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Stand-in for the device's "AndroidKeyStore" (a hardware key store Robolectric doesn't have): an in-memory JCA
 * key store of RSA key pairs, enough for CoreSecretStorage to wrap and unwrap secrets. [StandIns.configure] installs it.
 */
object TestAndroidKeyStore {
    /**
     * Shared by Store and Generator, whose instances the JCA creates separately, so the pairs can
     * only meet here.
     */
    private val pairs = Collections.synchronizedMap(mutableMapOf<String, KeyPair>())

    fun install() {
        // Adds the provider only when no provider with that name is registered yet, so repeated
        // calls keep the first one.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
        init {
            // The JCA creates these classes by name, so they need public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.RSA", Generator::class.java.name)
        }
    }

    /**
     * Wraps only the public key. verify does nothing and getEncoded returns the key's encoding,
     * not a real certificate.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "certificate of $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and only the private half of the pair is returned.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public))) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            pairs[alias]?.let { arrayOf(PublicKeyCertificate(it.public)) }
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
        /**
         * No date is stored: any known alias reports the moment of the call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (pairs.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A chain is required, because its first certificate supplies the public half. A null
            // chain throws.
            pairs[alias] = KeyPair(chain!!.first().publicKey, key as java.security.PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later changes to the map don't affect it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = pairs.containsKey(alias)
        override fun engineSize(): Int = pairs.size
        override fun engineIsKeyEntry(alias: String): Boolean = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * No-op, so a KeyStore.load(null) before use succeeds.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = "default"
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        // Read by name: the provider stays installed across Robolectric sandboxes, each with its own KeyGenParameterSpec.
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // The spec must offer getKeystoreAlias and getKeySize. A reported size of 0 or less
            // keeps the current one, 2048 by default.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).let { if (it > 0) keySize = it }
        }

        /**
         * The RSA generation itself is done by the JDK's SunRsaSign provider. The new pair
         * replaces any stored pair with the same alias.
         */
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(keySize) }.generateKeyPair()
                .also { pairs[alias] = it }
    }
}
