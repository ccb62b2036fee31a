/*
 * Feeds each inbox update's message list into a producer channel, or closes the channel with the
 * update's error as its exception.
 */
package app.notify

import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.inbox.OpalInboxObserver
import co.syvitro.opal.sdk.push.model.InboxMessage
import kotlinx.coroutines.channels.ProducerScope

class InboxMessagesObserver(private val scope: ProducerScope<ArrayList<InboxMessage>>) : OpalInboxObserver {
    override fun onInboxUpdate(messages: ArrayList<InboxMessage>, numberOfUnread: Long, error: OpalError?) {
        error?.let { scope.close(error.toException()) } ?: scope.trySend(messages)
    }
}
