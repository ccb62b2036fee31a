/*
 * Holds SDK-wide settings in a companion object: a base URL that setBaseUrl builds from a
 * DesCipher-decrypted environment string, a debug flag that only the companion can assign, and
 * fixed identifiers. BASE_URL stays null until setBaseUrl succeeds.
 */
package co.syvitro.opal.sdk.util.helper

import androidx.annotation.Keep

import co.syvitro.opal.sdk.exception.TBOpalConfigurationException

import app.usersession.DesCipher

class TBOpalConfig {
    @Keep
    companion object {
        private const val ENDPOINTS: String = "/endpoints/v2/"

        @JvmStatic
        var BASE_URL: String? = null

        /**
         * Whether the SDK is configured in debug mode.
         */
        @JvmStatic
        var DEBUG: Boolean = false
            private set

        /**
         * Throws MISSING_APPLICATION_ENVIRONMENT for an empty input and
         * INVALID_APPLICATION_ENVIRONMENT when decryption gives an empty domain, leaving BASE_URL
         * unchanged in both cases. Otherwise a domain D becomes "D/endpoints/v2/".
         */
        @Throws(TBOpalConfigurationException::class)
        fun setBaseUrl(environment: String) {
            if (!UtilitiesHelper.isEmpty(environment)) {
                val domain = DesCipher.decrypt(environment)
                if (!UtilitiesHelper.isEmpty(domain)) {
                    BASE_URL = "$domain$ENDPOINTS"
                } else {
                    throw TBOpalConfigurationException(TBOpalConfigurationException.INVALID_APPLICATION_ENVIRONMENT)
                }
            } else {
                throw TBOpalConfigurationException(TBOpalConfigurationException.MISSING_APPLICATION_ENVIRONMENT)
            }
        }

        @Keep
        const val APPLICATION_ID: String = "ai.opal.sdk"

        /**
         * Represents the SDK version.
         */
        const val VERSION_NAME: String = "4.0.1"

        /**
         * For opal application(RELEASE/DEBUG)
         */

        const val BUILD_TYPE: String = "release"
    }
}
