package co.syvitro.opal.sdk.util.helper

import androidx.annotation.Keep

import co.syvitro.opal.sdk.Opal

/**
 * channelId is computed when the object is first accessed, so Opal.ctx must be set by then, or
 * initialization throws.
 */
@Keep
object OPCoreNotificationHelper {

    /**
     * The notification channel ID, derived from the host app's package name.
     */
    val channelId: String = Opal.ctx!!.packageName + ".OPAL"
}
