package co.syvitro.opal.sdk.push.inbox

import android.os.Handler
import app.notify.Marker
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import org.json.JSONObject

/**
 * Processes the response of fetching the push inbox and delivers the result to the inbox.
 *
 * It also handles the case where OPAL couldn't be initialized while processing the inbox.
 */
class InboxFetcher(val inbox: OpalInbox?, val manager: InboxManager) : Marker {

    /**
     * To process the result data
     * @param data - data from an response of fetching
     */
    fun handleInboxData(data: JSONObject) {
        // If TBOpalExecutor.submit throws, the response is neither parsed nor delivered; only the
        // not-initialized error is logged.
        try {
            TBOpalExecutor.submit(TBOpalRunnable(InboxManager.TAG, "getInbox onSuccess") {
                processInboxResponse(manager, data, inbox)
            })
        } catch (e: Exception) {
            Logger.external().e("getInbox", TBOpalNotInitializedException.NOT_INITIALIZED)
        }

    }


    companion object {

        /**
         * Will process the inbox response data and update the last inbox access.
         * @param manager The inbox manager, that will update the local inbox stored in the db
         * @param response The server respons. Be sure to have checked the response before and handled all errors.
         * @param inbox the inbox to deliver the update to
         */
        fun processInboxResponse(manager: InboxManager, response: JSONObject, inbox : OpalInbox?) {
            manager.parseResponse(response)
            // Delivery is posted to the main looper so the inbox callback runs on the main thread,
            // while parsing and saving stay on the caller's thread.
            val mainHandler = Handler(Opal.ctx!!.mainLooper)
            mainHandler.post {
                deliverInboxUpdate(inbox, manager)
            }

            val activeUser = TBOpalManager.getInstance().activeUser
            // A TBOpalException from currentApplicationOrThrow skips both timestamp saves; the
            // delivery posted above still runs.
            try {
                val device = TBOpalManager.getInstance().currentApplicationOrThrow.device
                // Device and user both record manager.serverTime as their last inbox access; a
                // null device is skipped without stopping the user update.
                device?.lastInboxAccess = manager.serverTime
                device?.save()
                if (activeUser != null) {
                    activeUser.lastInboxAccess = manager.serverTime
                    activeUser.save()
                }
            } catch (e: TBOpalException) {
                e.printStackTrace()
            }
        }

        /**
         * To deliver the inbox model change to the inbox object
         * @param inbox       inbox to deliver
         * @param manager     InboxManager
         */
        private fun deliverInboxUpdate(inbox : OpalInbox?, manager: InboxManager) {
            // remove the flag, that the InboxManager is currently fetching the Inbox.
            InboxManager.fetchStarted = false
            // A null inbox still clears fetchStarted above, so a later fetch can start.
            if (inbox != null) {
                val messages = manager.loadInboxMessages()
                // With no messages the unread count is reported as 0 without asking the manager.
                if (!messages.isEmpty()) {
                    inbox.onInboxUpdate(messages,
                        manager.countUnreadItems(), null)
                } else {
                    inbox.onInboxUpdate(messages, 0, null)
                }
            }
        }
    }
}
