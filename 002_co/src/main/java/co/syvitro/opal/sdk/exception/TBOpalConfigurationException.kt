/*
 * Defines the exception for invalid OPAL configuration; it takes either a plain message or a tag
 * and message joined into one text, and its companion holds the fixed message strings passed to
 * it.
 */
package co.syvitro.opal.sdk.exception

import androidx.annotation.Keep

/**
 * This exception is thrown in case of invalid OPAL configuration.
 */
class TBOpalConfigurationException : TBOpalException {
    constructor(message: String) : super(message) {}
    /**
     * Joins the tag and message with a colon and space, so ("Init", "bad key") yields "Init: bad
     * key".
     */
    constructor(TAG: String, message: String) : super("$TAG: $message") {}

    @Keep
    companion object {
        /**
         * Exception is Serializable, so this pins the version id used when instances are
         * serialized.
         */
        private const val serialVersionUID = 1395492500906837238L
        const val MISSING_APPLICATION_ID =
            "ApplicationKey is empty. Please check the OPAL SDK Documentation"
        const val INVALID_APPLICATION_ID =
            "ApplicationKey is invalid. Please check the OPAL SDK Documentation"
        const val MISSING_APPLICATION_SECRET =
            "ApplicationSecret is empty. Please check the OPAL SDK Documentation"
        const val INVALID_APPLICATION_SECRET =
            "ApplicationSecret is invalid. Please check the OPAL SDK Documentation"
        const val MISSING_APPLICATION_ENVIRONMENT =
            "Environment is empty. Please check the OPAL SDK Documentation"
        const val INVALID_APPLICATION_ENVIRONMENT =
            "Environment is invalid. Please check the OPAL SDK Documentation"
        const val MISSING_GCM_SENDER_ID = "GCMSenderID is invalid"
        const val MISSING_FCM_SENDER_ID = "FCMSenderID is invalid"
        const val UNSUPPORTED_OS_VERSION = "OPAL is supported for OS versions >= 14"
        /**
         * Ends with "Found: " so text appended to it follows directly.
         */
        const val INVALID_KIT_VERSIONS = "OPAL Kits must be in the same version. Found: "
        /**
         * Same closing sentence as the application and environment messages, usable on its own.
         */
        const val CHECK_DOCUMENTATION = "Please check the OPAL SDK Documentation"
        const val MISSING_PERMISSIONS =
            "OPAL required Permissions are not correctly configured. Please check AndroidManifest configuration"
        const val MISSING_RECEIVERS =
            "OPAL required Receivers are not correctly configured. Please check AndroidManifest configuration"
        const val MISSING_SERVICES =
            "OPAL required Services are not correctly configured. Please check AndroidManifest configuration"
        const val MISSING_ACTIVITIES =
            "OPAL required Activities are not correctly configured. Please check AndroidManifest configuration"
    }
}
