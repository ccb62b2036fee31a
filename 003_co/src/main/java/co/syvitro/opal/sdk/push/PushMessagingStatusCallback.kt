/*
 * Callback interface that reports a boolean registration state to its implementer.
 */
package co.syvitro.opal.sdk.push

import androidx.annotation.Keep

@Keep
interface PushMessagingStatusCallback {
    @Keep
    fun onStatusUpdate(isRegistered: Boolean)
}
