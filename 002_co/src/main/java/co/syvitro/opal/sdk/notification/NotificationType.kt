/*
 * Maps the string codes "1" to "4" onto notification kinds; fromValue throws
 * IllegalArgumentException for any other code, and allowedTypes lists the four codes.
 */
package co.syvitro.opal.sdk.notification

import androidx.annotation.Keep

@Keep
enum class NotificationType(val value: String) {
    ONE_OFF("1"),
    AUTOMATED("2"),
    CONFIGURATION("3"),
    IN_APP("4");

    @Keep
    companion object {
        fun fromValue(value: String) = entries.firstOrNull { it.value == value }
            ?: throw IllegalArgumentException("Unknown value: $value")

        val allowedTypes: List<Any>
            get() = listOf(ONE_OFF.value, AUTOMATED.value, CONFIGURATION.value, IN_APP.value)
    }
}
