package com.obvotec.mikrotikmanager.security

/**
 * Encrypts and decrypts small secrets (router passwords, session tokens) for storage at rest.
 */
interface SecretCipher {
    fun encrypt(plain: ByteArray): ByteArray

    fun decrypt(sealed: ByteArray): ByteArray
}
