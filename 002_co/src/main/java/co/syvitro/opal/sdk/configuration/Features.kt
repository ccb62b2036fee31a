/*
 * Holds one integer status per feature. Each is set to ConfigurationManager.FEATURE_STATUS_ENABLED
 * on construction, so any setting parseFeatures cannot read stays on.
 */
package co.syvitro.opal.sdk.configuration

import androidx.annotation.Keep

import java.io.Serializable

class Features : Serializable {
    var push: Int
    var reportUsage: Int
    var macroLocation: Int
    var inApp: Int

    init {
        push = ConfigurationManager.FEATURE_STATUS_ENABLED
        reportUsage = ConfigurationManager.FEATURE_STATUS_ENABLED
        macroLocation = ConfigurationManager.FEATURE_STATUS_ENABLED
        inApp = ConfigurationManager.FEATURE_STATUS_ENABLED
    }

    @Keep
    companion object
}
