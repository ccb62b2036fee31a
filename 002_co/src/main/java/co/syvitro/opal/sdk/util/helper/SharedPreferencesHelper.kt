package co.syvitro.opal.sdk.util.helper

import android.content.Context

import co.syvitro.opal.sdk.Opal

import app.usersession.AesCipher

import org.json.JSONObject

/**
 * Stored values are encrypted with AesCipher before writing and decrypted on read. The plaintext
 * JSON is never persisted.
 */
internal object SharedPreferencesHelper {

    val TAG: String= "SharedPreferencesHelper"


    /**
     * The name of the SharedPreferences file used by OPAL SDK to store preferences.
     */
    const val OPAL_PREFERENCES_FILE: String = "opal_preferences"

    /**
     * Retrieves the OPAL features configuration from SharedPreferences.
     *
     * @return The OPAL features configuration as a JSONObject, or null if not found.
     */
    fun getOpalFeaturesConfiguration(): JSONObject? {
      Logger.internal().d(TAG, "getOpalFeaturesConfiguration")
        try {
            val sharedPreferences =
                Opal.ctx!!.getSharedPreferences("co.syvitro.opal.preferences.configuration",
                    Context.MODE_PRIVATE)
            // A missing key returns null without logging an error. Decrypt or JSON parse failures
            // are logged and also return null.
            if (sharedPreferences.getString(
                    "opal_configuration_features_v3",
                    null
                ) != null
            ) {
                val opalFeaturesConfigurationString = sharedPreferences.getString(
                    "opal_configuration_features_v3",
                    null
                )!!
                val opalFeaturesConfiguration = AesCipher.decrypt(opalFeaturesConfigurationString)
                return JSONObject(opalFeaturesConfiguration)
            }
        } catch (e: Exception) {
            Logger.internal().e(TAG, "opalFeaturesConfiguration", e)
        }
        return null
    }

    /**
     * Saves the OPAL features configuration to SharedPreferences.
     *
     * @param features The OPAL features configuration to be saved.
     */

    fun setOpalFeaturesConfiguration(features: JSONObject?) {
        Logger.internal().d(TAG, "setOpalFeaturesConfiguration: $features")
        try {
            val sharedPreferences =
                Opal.ctx!!.getSharedPreferences("co.syvitro.opal.preferences.configuration", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // A null features argument is stored as the encrypted text "null". On the next read,
            // JSONObject fails to parse it, so the getter returns null.
            val encryptedData =
                AesCipher.encrypt(features.toString().toByteArray(Charsets.UTF_8))
            editor.putString("opal_configuration_features_v3", encryptedData)
            // apply() writes asynchronously, so a read right after this call sees the in-memory
            // value, but the write may not yet be on disk.
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
