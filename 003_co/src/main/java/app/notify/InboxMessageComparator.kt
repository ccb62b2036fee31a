package app.notify

import co.syvitro.opal.sdk.push.model.InboxMessage
import java.util.Comparator

/**
 * Comparator class to sort Inbox Messages in reverse chronological order (latest item first)
 */
class InboxMessageComparator : Comparator<InboxMessage> {

    /**
     * Latest first: o2 is compared with o1. A null createdAt on either message throws.
     */
    override fun compare(o1: InboxMessage, o2: InboxMessage): Int {
        return o2.createdAt!!.compareTo(o1.createdAt!!)
    }
}
