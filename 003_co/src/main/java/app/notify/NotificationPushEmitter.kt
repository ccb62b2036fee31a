/*
 * Turns a notification's "+content" string into a hash map and passes it to OpalPush.emitData.
 */
package app.notify

import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.push.OpalPush
import co.syvitro.opal.sdk.util.helper.toHashMap

class NotificationPushEmitter(private val notification: OPBaseNotification) {
  suspend fun emit() {
    // A missing or null entry returns before anything is emitted.
    val content = notification.data["+content"] as String? ?: return
    val hashMap = content.toHashMap()
    OpalPush.emitData(hashMap)
  }
}
