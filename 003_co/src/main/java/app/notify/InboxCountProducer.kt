/*
 * Subscribes an InboxCountObserver to the inbox and keeps it subscribed until the channel closes
 * or its collector cancels, then unsubscribes it.
 */
package app.notify

import co.syvitro.opal.sdk.push.inbox.OpalInbox
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<Long>.produceInboxCount() {
    val inboxCountObserver = InboxCountObserver(this)
    OpalInbox.subscribeForInbox(inboxCountObserver)
    awaitClose { OpalInbox.unsubscribe(inboxCountObserver) }
}
