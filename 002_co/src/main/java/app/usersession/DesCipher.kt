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
                // Kotlin's toByteArray encodes as UTF-8, matching the UTF-8 decoding in decrypt.
                val plaintextBytes = plaintext.toByteArray()
                val keyFactory = SecretKeyFactory.getInstance("DES")
                // Must be identical to the key in decrypt, or previously stored values can no
                // longer be read.
                val hexKey = "REPLACE_WITH_HEX"
                // Parse the hex key into bytes
                val keyBytes = ByteArray(hexKey.length / 2)
                for (i in 0 until hexKey.length step 2) {
                    keyBytes[i / 2] =
                        ((Character.digit(hexKey[i], 16) shl 4) + Character.digit(hexKey[i + 1], 16)).toByte()
                }
                val keySpec =
                    DESKeySpec(keyBytes)
                val key = keyFactory.generateSecret(keySpec)
                val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
                // Decrypt must use the same eight zero bytes. With a fixed IV, equal inputs always
                // give equal ciphertexts.
                val iv = IvParameterSpec(ByteArray(8))
                cipher.init(Cipher.ENCRYPT_MODE, key, iv)
                // PKCS5 pads to the next multiple of 8, so a 5-byte value gives 8 bytes and an
                // 8-byte value gives 16.
                val ciphertextBytes = cipher.doFinal(plaintextBytes)
                base64EncryptedString =
                    Base64.encodeToString(ciphertextBytes, Base64.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return base64EncryptedString
    }

    /**
     * Decrypts a Base64 encoded DES ciphertext.
     *
     * @param ciphertext
     * Base64 encoded string which needs to be decrypted.
     * @return the decrypted UTF-8 string, or null if decryption fails.
     */
    fun decrypt(ciphertext: String): String? {
        try {
            val keyFactory = SecretKeyFactory.getInstance("DES")
            // Must match the key in encrypt.
            val hexKey = "REPLACE_WITH_HEX"
            // Parse the hex key into bytes
            val keyBytes = ByteArray(hexKey.length / 2)
            for (i in 0 until hexKey.length step 2) {
                keyBytes[i / 2] =
                    ((Character.digit(hexKey[i], 16) shl 4) + Character.digit(hexKey[i + 1], 16)).toByte()
            }
            val keySpec =
                DESKeySpec(keyBytes)
            val key = keyFactory.generateSecret(keySpec)
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val iv = IvParameterSpec(ByteArray(8))
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            val ciphertextBytes =
                Base64.decode(ciphertext, Base64.DEFAULT)
            // A wrong key or corrupted text usually fails the padding check here and ends in a
            // null result.
            val plaintextBytes = cipher.doFinal(ciphertextBytes)
            return String(plaintextBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
