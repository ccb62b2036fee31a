/*
 * Keeps an InboxMessagesObserver subscribed to the inbox while the channel is open; awaitClose
 * suspends until close or cancellation, then unsubscribes it.
 */
package app.notify

import co.syvitro.opal.sdk.push.inbox.OpalInbox
import co.syvitro.opal.sdk.push.model.InboxMessage
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<ArrayList<InboxMessage>>.produceInboxMessages() {
    val inboxMessagesObserver = InboxMessagesObserver(this)
    OpalInbox.subscribeForInbox(inboxMessagesObserver)
    awaitClose { OpalInbox.unsubscribe(inboxMessagesObserver) }
}
