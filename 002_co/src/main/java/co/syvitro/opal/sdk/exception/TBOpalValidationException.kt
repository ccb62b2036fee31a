package co.syvitro.opal.sdk.exception

import androidx.annotation.Keep

/**
 * This exception is thrown if an API call has invalid parameters and
 * a constraint violation occurred.
 */
class TBOpalValidationException internal constructor(message: String) : TBOpalException(message) {

    /**
     * Limits on different parameters.
     */
    internal object TBOpalValidationLimits {
        /**
         * These limits are internal, so only code in this module can read them when it builds the
         * messages below.
         */
        const val PREFERENCES_COUNT = 30
        const val PREFERENCE_SIZE_IN_BYTES = 60
        const val USER_SIZE_IN_BYTES = 500
        /**
         * 1024 * 100 bytes gives an extra size limit of 102400 bytes.
         */
        const val EXTRA_SIZE_IN_BYTES = 1024 * 100
    }

    @Keep
    companion object {
        /**
         * This is the only exception class here with a distinct serialVersionUID.
         */
        private const val serialVersionUID = -1453610113596865572L
        const val PREFERENCES_ARE_NULL = "Object preferencesSet is null"
        const val USER_IS_NULL = "User is invalid"
        const val USER_SIZE_IN_BYTES_EXCEEDED = "User size in bytes exceeds limit"
        const val PREFERENCES_COUNT_EXCEEDED = "preferenceSet object count exceeds limit"
        const val PREFERENCE_SIZE_IN_BYTES_EXCEEDED = "preferenceSet size in bytes exceeds limit"
    }
}
