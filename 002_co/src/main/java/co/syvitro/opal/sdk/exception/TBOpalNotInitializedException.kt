package co.syvitro.opal.sdk.exception

import androidx.annotation.Keep

/**
 * This exception is thrown if an OPAL API call is requested
 * and OPAL has not initialized.
 */
class TBOpalNotInitializedException : TBOpalException {

    /**
     * With no reason, the message holds NOT_INITIALIZED twice, followed by " Reason: ".
     */
    constructor() : this(NOT_INITIALIZED)
    constructor(message: String) : super(
        "$NOT_INITIALIZED Reason: $message"
    )

    @Keep
    companion object {
        private const val serialVersionUID = 1395492500906837238L
        // This message is also used as the prefix of every message built by the one-argument
        // constructor.
        const val NOT_INITIALIZED = "OPAL is not initialized. Please check the OPAL SDK Documentation"
    }
}
