package co.syvitro.opal.sdk.push.inbox

import androidx.annotation.Keep
import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.model.InboxMessage

/**
 * OpalInbox notifies observers from main-looper posts; on error the count passed is 0.
 */
@Keep
interface OpalInboxObserver {

    /**
     * onInboxUpdate will be called with a new inbox object.
     * @param messages list of messages as ArrayList
     */
    fun onInboxUpdate(messages: ArrayList<InboxMessage>, numberOfUnread: Long, error: OpalError?)

}
