/*
 * Feeds each inbox update's unread count into a producer channel, or closes the channel on error.
 */
package app.notify

import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.inbox.OpalInboxObserver
import co.syvitro.opal.sdk.push.model.InboxMessage
import kotlinx.coroutines.channels.ProducerScope

class InboxCountObserver(private val scope: ProducerScope<Long>) : OpalInboxObserver {
    override fun onInboxUpdate(messages: ArrayList<InboxMessage>, numberOfUnread: Long, error: OpalError?) {
        // trySend does not suspend and its result is ignored, so a count the channel rejects is
        // dropped.
        error?.let { scope.close(error.toException()) } ?: scope.trySend(numberOfUnread)
    }
}
