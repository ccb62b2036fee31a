package app.usersession

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

/**
 * Encrypts and decrypts values stored in the SDK's properties files using DES/CBC with a fixed key
 * and a zero initialization vector. Ciphertexts are Base64 encoded.
 *
 * @see CoreOptionsParser.load
 * @see CoreOptionsParser.save
 */
object DesCipher {
    /**
     * Encrypts the UTF-8 bytes of the input using DES.
     *
     * @param plaintext
     * String which needs to be ciphered
     * @return the Base64 encoded ciphertext, or null if the input is null or encryption fails.
     */
    fun encrypt(plaintext: String?): String? {
        var base64EncryptedString: String? = null
        if (plaintext != null) {
            try {
                val email = plaintext.toByteArray()
                val keyFactory = SecretKeyFactory.getInstance("DES")
                val password = "REPLACE_WITH_HEX"
                // Parse the hex key into bytes
                val keyBytes = ByteArray(password.length / 2)
                for (i in 0 until password.length step 2) {
                    keyBytes[i / 2] =
                        ((Character.digit(password[i], 16) shl 4) + Character.digit(password[i + 1], 16)).toByte()
                }
                val keyspec =
                    DESKeySpec(keyBytes)
                val key = keyFactory.generateSecret(keyspec)
                val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
                val iv = IvParameterSpec(ByteArray(8))
                cipher.init(Cipher.ENCRYPT_MODE, key, iv)
                val encryptedPWBytes = cipher.doFinal(email)
                base64EncryptedString =
                    android.util.Base64.encodeToString(encryptedPWBytes, Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return base64EncryptedString
    }

    /**
     * Decrypts a Base64 encoded DES ciphertext.
     *
     * @param url
     * Base64 encoded string which needs to be decrypted.
     * @return the decrypted UTF-8 string, or null if decryption fails.
     */
    fun decrypt(url: String): String? {
        try {
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val password = "REPLACE_WITH_HEX"
            // Parse the hex key into bytes
            val keyBytes = ByteArray(password.length / 2)
            for (i in 0 until password.length step 2) {
                keyBytes[i / 2] =
                    ((Character.digit(password[i], 16) shl 4) + Character.digit(password[i + 1], 16)).toByte()
            }
            val keyspec =
                DESKeySpec(keyBytes)
            val key = keyFactory.generateSecret(keyspec)
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val iv = IvParameterSpec(ByteArray(8))
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            val encryptedPWBytes =
                android.util.Base64.decode(url, Base64.DEFAULT)
            val plainTextPWBytes = cipher.doFinal(encryptedPWBytes)
            return String(plainTextPWBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
