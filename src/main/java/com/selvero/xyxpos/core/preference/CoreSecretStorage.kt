package com.selvero.xyxpos.core.preference

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore

/**
 * Secrets kept in private preferences as [CoreSecretEnvelopeCodec] envelopes, under an RSA key
 * pair held by the Android key store. The envelope is bound to its storage key, so a value copied
 * under another key does not open.
 */
object CoreSecretStorage {
    private const val PREFS_NAME = "core_secret_storage"
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "core_secret_storage_rsa"
    private const val KEY_SIZE = 2048

    /**
     * The stored secret, or null when none is stored. [validate] runs after the read and again
     * before the value is returned, so the caller can abort between them by throwing.
     */
    fun getString(context: Context, key: String, validate: (() -> Unit)? = null): String? {
        val envelope = prefs(context).getString(key, null) ?: return null
        validate?.invoke()
        val value = CoreSecretEnvelopeCodec.decrypt(envelope, key, keyPair().private)
        validate?.invoke()
        return value
    }

    /**
     * Stores [value] once: an existing secret under [key] is never replaced. True when the key now
     * holds [value], false when it holds another secret or the write failed.
     */
    fun putImmutableString(context: Context, key: String, value: String, validate: (() -> Unit)? = null): Boolean =
        synchronized(this) {
            val existing = getString(context, key, validate)
            if (existing != null) return existing == value
            val envelope = CoreSecretEnvelopeCodec.encrypt(value, key, keyPair().public)
            validate?.invoke()
            prefs(context).edit().putString(key, envelope).commit()
        }

    /** Stores or replaces the secret under [key]; false when the write failed. */
    internal fun putString(context: Context, key: String, value: String): Boolean = synchronized(this) {
        prefs(context).edit().putString(key, CoreSecretEnvelopeCodec.encrypt(value, key, keyPair().public)).commit()
    }

    internal fun remove(context: Context, key: String): Boolean = synchronized(this) {
        prefs(context).edit().remove(key).commit()
    }

    private fun keyPair(): KeyPair = synchronized(this) {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let { entry ->
            return KeyPair(entry.certificate.publicKey, entry.privateKey)
        }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE).run {
            initialize(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build(),
            )
            generateKeyPair()
        }
    }

    private fun prefs(context: Context) = CorePreferenceStorage.preferences(context, PREFS_NAME)
}
