/*
 * Encrypts and decrypts text with one fixed AES key, built when the object loads. decrypt exactly
 * reverses what encrypt produced.
 */
package com.welnovo.android.config

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The reversible text cipher that the app and the server share for passwords, PINs and account
 * secrets: AES of the UTF-8 text, carried as Base64 without line breaks so that it fits JSON
 * bodies and query strings. An empty text stays empty both ways.
 */
object CipherConversion {
    private val key = SecretKeySpec("WelnovoCipherKey".toByteArray(Charsets.UTF_8), "AES")

    fun encrypt(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS5 padding fills the text to whole 16-byte blocks. For example, a 5-byte text becomes
        // 16 bytes, written as 24 Base64 characters.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    @Throws(Exception::class)
    fun decrypt(text: String): String {
        if (text.isEmpty()) return ""
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
    }
}
