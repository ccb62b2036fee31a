/*
 * A message counts as a campaign only if its "-" data entry is non-empty.
 */
package co.syvitro.opal.sdk.notification

import androidx.annotation.Keep
import com.google.firebase.messaging.RemoteMessage

@Keep
fun RemoteMessage.isOpalNotification(): Boolean {
    val campaignId = this.data["-"]

    return campaignId.isNullOrEmpty()
        .not()
}
