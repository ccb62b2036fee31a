package app.usersession

import android.util.Base64
import co.syvitro.opal.sdk.util.Statics
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts and decrypts data with AES in GCM mode. The encrypted form is the Base64 encoded IV
 * and the Base64 encoded ciphertext, separated by ']'.
 */
object AesCipher {

    /**
     * Encrypts the given bytes with AES/GCM using a freshly generated IV.
     *
     * @param clear data to encrypt.
     * @return String with the Base64 encoded IV, ']' and the Base64 encoded ciphertext.
     */
    fun encrypt(clear: ByteArray): String {
        val rawKey = Statics.SEED.toByteArray()
        val skeySpec = SecretKeySpec(rawKey, "AES")
        // Instantiate the cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Init without an IV makes the provider generate a fresh random one, so cipher.iv can only
        // be read after this call.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        // Base64 output never contains ']', so the separator cannot occur inside either part and
        // decrypt can split on it.
        val iv = Base64.encodeToString(cipher.iv, Base64.DEFAULT) + "]"
        val base64EncryptedString =
            Base64.encodeToString(cipher.doFinal(clear), Base64.DEFAULT)
        return iv + base64EncryptedString
    }

    /**
     * Decrypts data produced by [encrypt].
     *
     * @param encrypted the Base64 encoded IV and ciphertext, separated by ']'.
     * @return String with the decrypted data.
     * @throws IllegalArgumentException if the data does not consist of exactly an IV and a ciphertext.
     */
    fun decrypt(encrypted: String): String {
        // Exactly one ']' is expected. Anything else yields a size other than 2 and is rejected.
        val split = encrypted.split("]")
        if (split.size != 2) {
            throw IllegalArgumentException("Passed data is incorrect. There was no IV specified with it.")
        }
        // Instantiate the cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val rawKey = Statics.SEED.toByteArray()
        val skeySpec = SecretKeySpec(rawKey, "AES")
        cipher.init(
            Cipher.DECRYPT_MODE,
            skeySpec,
            IvParameterSpec(Base64.decode(split[0], Base64.DEFAULT))
        )
        // In GCM mode doFinal checks the tag and throws if the key, IV or ciphertext does not
        // match.
        val plaintext = cipher.doFinal(Base64.decode(split[1], Base64.DEFAULT))
        // Uses the platform default charset.
        return String(plaintext)
    }
}
