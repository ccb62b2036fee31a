package co.syvitro.opal.sdk.exception

import androidx.annotation.Keep

/**
 * This exception is thrown if Google Play Services are not available.
 */
class TBOpalPlayServicesNotAvailableException : TBOpalException {
    constructor(message: String) : super(message) {}
    /**
     * The tag becomes a prefix, so ("Push", "x") gives the message "Push: x".
     */
    constructor(TAG: String, message: String) : super("$TAG: $message") {}

    @Keep
    companion object {
        /**
         * This is the same serialVersionUID value as the other exception classes in this package.
         */
        private const val serialVersionUID = 1395492500906837238L
        const val PLAY_SERVICES_NOT_AVAILABLE = "Google Play Services are not available"
    }
}
