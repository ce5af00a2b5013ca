// Replacement of the service's backend: its copy of the app's CipherConversion (config/), the one text cipher both sides share.
package com.welnovo.backend

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES/ECB/PKCS5Padding with the 16-byte UTF-8 key "WelnovoCipherKey", standard Base64 without line
 * breaks; "" maps to "" both ways.
 */
object BackendCipher {
    private val key = SecretKeySpec("WelnovoCipherKey".toByteArray(UTF_8), "AES")

    fun encrypt(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(UTF_8)))
    }

    fun decrypt(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), UTF_8)
    }

    /** decrypt, or null when the text is not a cipher text of this key. */
    fun decryptOrNull(text: String?): String? = try {
        decrypt(text)
    } catch (e: Exception) {
        null
    }
}
