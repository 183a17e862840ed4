/*
 * Stands in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" offering the two services SecureChannel asks it for, the KeyStore
 * "AndroidKeyStore" and the KeyGenerator "AES". A key generated from a KeyGenParameterSpec is an
 * AES key of the spec's size, kept in memory under the spec's alias for the rest of the process (the
 * device here), and every KeyStore instance reads the same keys. The keys are held in a JDK "JCEKS"
 * store that no file backs, under an empty password, as the device keystore takes none. Encryption
 * with the keys is the JDK's own: the callers' Cipher takes the key as any AES key.
 * The start and the secure channel's test register it with [install].
 */
package io.alrinix.keystore.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private val NO_PASSWORD = CharArray(0)

    /** The keys of every AndroidKeyStore instance; loaded once, empty, never written out. */
    private val held: KeyStore = KeyStore.getInstance("JCEKS").apply { load(null, null) }

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Registers this provider, replacing one of the same name: each Robolectric sandbox loads its
     * own copy of this class, and a copy left by another sandbox could not read this sandbox's
     * KeyGenParameterSpec.
     */
    fun install() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    /** KeyStore "AndroidKeyStore": the shared keys, read and written without passwords. */
    class Store : KeyStoreSpi() {
        /** The device keystore is loaded from nothing: load(null) only. */
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "AndroidKeyStore loads from no stream" }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held.getKey(alias, NO_PASSWORD)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held.getCertificateChain(alias)
        override fun engineGetCertificate(alias: String): Certificate? = held.getCertificate(alias)
        override fun engineGetCreationDate(alias: String) = held.getCreationDate(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            held.setKeyEntry(alias, key, NO_PASSWORD, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            held.setKeyEntry(alias, key, chain)
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = held.setCertificateEntry(alias, cert)
        override fun engineDeleteEntry(alias: String) = held.deleteEntry(alias)
        override fun engineAliases() = held.aliases()
        override fun engineContainsAlias(alias: String) = held.containsAlias(alias)
        override fun engineSize() = held.size()
        override fun engineIsKeyEntry(alias: String) = held.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = held.isCertificateEntry(alias)
        override fun engineGetCertificateAlias(cert: Certificate): String? = held.getCertificateAlias(cert)
        override fun engineStore(stream: OutputStream, password: CharArray?) = held.store(stream, NO_PASSWORD)
    }

    /** KeyGenerator "AES": a key of the spec's size, stored under the spec's alias as it is made. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec")
        }

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
            held.setKeyEntry(spec.keystoreAlias, key, NO_PASSWORD, null)
            return key
        }
    }
}
