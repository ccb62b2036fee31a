package app.notify

import co.syvitro.opal.sdk.push.inbox.OpalInbox
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

suspend fun ProducerScope<ArrayList<*>>.produceInboxMessages() {
    val inboxMessagesObserver = InboxMessagesObserver(this)
    OpalInbox.subscribeForInbox(inboxMessagesObserver)
    // Unsubscribes when the collector cancels or the channel closes, so the observer is not
    // leaked.
    awaitClose { OpalInbox.unsubscribe(inboxMessagesObserver) }
}
