/*
 * Seals and opens byte arrays with AES-GCM, using a Keystore key that key() loads or creates under
 * the alias. encrypt lets the cipher pick a fresh IV and puts it in front of the output. decrypt
 * reads the first 12 bytes back as that IV and passes the rest, which is the ciphertext with its
 * tag, to GCM. GCM rejects the input if it was altered or sealed with another key.
 */
package com.obvotec.mikrotikmanager.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM with a key kept in the Android Keystore under [alias], made on first use. The output is
 * the 12-byte IV followed by the ciphertext and its tag.
 */
class KeystoreCipher(private val alias: String) : SecretCipher {
    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The IV comes from init and changes on each call, so it has to travel with the data. For
        // example, 5 plain bytes give 12 + 5 + 16 = 33 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Input shorter than 12 bytes cannot supply an IV. The tag length must match the 128 bits
        // used when sealing.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    /**
     * Synchronized so that two first calls on this instance cannot both find no key and each
     * generate one under the same alias.
     */
    @Synchronized
    private fun key(): SecretKey {
        // The Keystore must be loaded with null before getKey can look up the alias.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // The key is limited to GCM without padding, which matches TRANSFORMATION. Any other
        // cipher mode would be refused for this key.
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
