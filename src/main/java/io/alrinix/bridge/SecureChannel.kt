/*
 * The secure method channel: the Flutter UI hands it a secret to seal, and later the sealed text to
 * open again, so secrets the UI stores are kept encrypted under a key that never leaves the device.
 *
 * Each call is read into a SecureCall (Seal, Open, Invalid or Unknown). Seal and open run on the
 * channel's own single thread, never on the main thread where calls arrive, and their reply is
 * posted back to the main handler (SecureChannelTask tags 0 and 15, then its reply branch): the
 * sealed or opened text, or error seal_failed / open_failed whose message is the failure's class
 * name. A call whose value is not a string is answered invalid_argument at once; an unknown method
 * is answered notImplemented.
 *
 * The key is an AES-256 key in the Android Keystore (AndroidKeyStore), created on first use under
 * KEY_ALIAS. A sealed text is Base64 (no wrap) of the 12-byte GCM IV followed by the ciphertext and
 * its tag, so open rejects any text that was altered or sealed under another key.
 */
package io.alrinix.bridge

import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureChannel(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    // The channel the Dart side calls.
    val channel = MethodChannel(messenger, "io.alrinix/secure")

    /** Where replies are posted: the UI's calls and their answers stay on the main thread. */
    val handler = Handler(Looper.getMainLooper())

    /** One thread, so two seals never race to create the key. Shut down by cleanUpFlutterEngine. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "alrinix-secure") }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (val parsed = parse(call)) {
            is SecureCall.Seal -> executor.execute(SecureChannelTask(this, result, parsed, 0))
            is SecureCall.Open -> executor.execute(SecureChannelTask(this, result, parsed, 15))
            is SecureCall.Invalid -> result.error("invalid_argument", parsed.reason, null)
            else -> result.notImplemented()
        }
    }

    companion object {
        const val KEY_ALIAS = "io.alrinix.secure"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        /**
         * The value is the call's `value` argument, or the arguments themselves when the UI sends
         * a bare string: seal("x") and seal({value: "x"}) are the same call.
         */
        internal fun parse(call: MethodCall): Any {
            if (call.method != "seal" && call.method != "open") return SecureCall.Unknown
            val value = (call.arguments as? Map<*, *>)?.get("value") ?: call.arguments
            if (value !is String) return SecureCall.Invalid("${call.method} needs a string value")
            return if (call.method == "seal") SecureCall.Seal(value) else SecureCall.Open(value)
        }

        /** Encrypts [plain] under the device key; see the file comment for the sealed form. */
        fun seal(plain: String): String {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
            val sealed = cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(sealed, Base64.NO_WRAP)
        }

        /**
         * Decrypts a text made by [seal]. Throws when it is not Base64, too short, altered, or when
         * no key exists yet (nothing was ever sealed on this device).
         */
        fun open(sealed: String): String {
            val bytes = Base64.decode(sealed, Base64.NO_WRAP)
            require(bytes.size > IV_BYTES) { "sealed text too short" }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(create = false),
                GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES),
            )
            return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
        }

        /** The Keystore key under KEY_ALIAS; created when missing only if [create] is set. */
        @Synchronized
        private fun key(create: Boolean): SecretKey {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            check(create) { "no sealing key on this device" }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            return generator.generateKey()
        }
    }
}
