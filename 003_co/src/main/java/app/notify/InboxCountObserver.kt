package app.notify

import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.inbox.OpalInboxObserver
import co.syvitro.opal.sdk.push.model.InboxMessage
import kotlinx.coroutines.channels.ProducerScope

class InboxCountObserver(private val scope: ProducerScope<Long>) : OpalInboxObserver {
    override fun onInboxUpdate(messages: ArrayList<InboxMessage>, inboxCount: Long, e: OpalError?) {
        // An error ends the flow with an exception; otherwise the count is offered without
        // suspending.
        e?.let { scope.close(e.toException()) } ?: scope.trySend(inboxCount)
    }
}
