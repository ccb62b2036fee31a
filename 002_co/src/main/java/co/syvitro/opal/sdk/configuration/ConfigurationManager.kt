/*
 * Gates SDK features on a per-application configuration. getInstance creates the singleton on
 * first use and, on every call, rebuilds the shared features field from the JSON that
 * SharedPreferencesHelper returns, using parseFeatures. parseFeatures starts from a Features
 * object with every flag enabled and overwrites only the keys it can read as integers.
 * isFeatureEnabled reads the companion's features field rather than per-instance state, so the
 * answer reflects whatever configuration was stored when getInstance last ran.
 */
package co.syvitro.opal.sdk.configuration

import androidx.annotation.Keep

import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.SharedPreferencesHelper

import org.json.JSONObject

class ConfigurationManager private constructor() {

    /**
     * Checks if the feature is enabled
     *
     * @param feature - feature to check
     * @return - boolean indicating the availability of the feature
     */
    fun isFeatureEnabled(feature: Int): Boolean {
        // Returns false while no configuration has been parsed yet. A flag counts as on only when
        // it equals FEATURE_STATUS_ENABLED, so any other value, including FEATURE_STATUS_DISABLED,
        // logs a warning and falls through to the final false.
        if (features != null) {
            // A code outside the four FEATURE_ constants reaches the else branch, which logs a
            // generic warning and returns false.
            when (feature) {
                FEATURE_REPORT_USAGE -> if (features!!.reportUsage == FEATURE_STATUS_ENABLED) {
                    return true
                } else {
                    Logger.external().w(Statics.OPAL_TAG, "Feature REPORT USAGE is not enabled for this Application")
                }
                FEATURE_PUSH -> if (features!!.push == FEATURE_STATUS_ENABLED) {
                    return true
                } else {
                    Logger.external().w(Statics.OPAL_TAG, "Feature PUSH is not enabled for this Application")
                }
                // FEATURE_PLACES is backed by the macroLocation flag, which parseFeatures reads
                // from the "macro_location" key.
                FEATURE_PLACES -> if (features!!.macroLocation == FEATURE_STATUS_ENABLED) {
                    return true
                } else {
                    Logger.external().w(Statics.OPAL_TAG, "Feature PLACES is not enabled for this Application")
                }
                FEATURE_IN_APP -> if (features!!.inApp == FEATURE_STATUS_ENABLED) {
                    return true
                } else {
                    Logger.external().w(Statics.OPAL_TAG, "Feature IN APP is not enabled for this Application")
                }
                else -> Logger.external().w(Statics.OPAL_TAG, "Feature  is not enabled for this Application")
            }
        }
        return false
    }

    @Keep
    companion object {

        /**
         * These are the status values that the Features flags are compared against.
         */
        const val FEATURE_STATUS_ENABLED = 1
        const val FEATURE_STATUS_DISABLED = 0

        /**
         * These are the feature codes accepted by isFeatureEnabled.
         */
        const val FEATURE_REPORT_USAGE = 100
        const val FEATURE_PUSH = 300
        const val FEATURE_PLACES = 400
        const val FEATURE_IN_APP = 500

        private var instance: ConfigurationManager? = null
        /**
         * All callers share this field, and each getInstance call replaces it. It stays null until
         * the first call.
         */
        internal var features: Features? = null

        /**
         * Parse features from a Json Object and generate Features object
         *
         * @param featuresJson - Json Object with the feature list recieved from
         * the Opal API
         * @return - Features object with the features enabled for the application
         */
        fun parseFeatures(featuresJson: JSONObject?): Features {
            // Every flag starts enabled, so a null JSON, or a missing or non-integer key, leaves
            // that feature on. For example, {"push": 0} yields push disabled and the other three
            // enabled.
            val features = Features()

            if (featuresJson != null) {
                // Each key gets its own try block, so one failed read does not skip the remaining
                // keys.
                try {
                    features.push = featuresJson.getInt("push")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    features.reportUsage = featuresJson.getInt("report_usage")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    features.macroLocation = featuresJson.getInt("macro_location")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    features.inApp = featuresJson.getInt("inapp")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return features
        }

        /**
         * Get ConfigurationManager instance
         *
         * @return - ConfigurationManager instance
         */
        fun getInstance(): ConfigurationManager {
            if (instance == null) {
                instance = ConfigurationManager()
            }

            // This runs on every call, not just the first, so a configuration saved to preferences
            // since the previous call takes effect here.
            features = parseFeatures(SharedPreferencesHelper.getOpalFeaturesConfiguration())

            return instance!!
        }
    }
}
