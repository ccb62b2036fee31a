package co.syvitro.opal.sdk.push.inbox

import android.content.Intent
import android.os.Handler
import androidx.annotation.Keep
import app.notify.ActionHandler
import app.notify.NotificationHelper
import app.notify.produceInboxCount
import app.notify.produceInboxMessages
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.PushKit
import co.syvitro.opal.sdk.push.TBOpalNotificationActivity
import co.syvitro.opal.sdk.push.model.InboxMessage
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * This class is used to communicate with the Inbox.
 * Register an OpalInboxObserver and call refresh() to load the Inbox from Opal Server.
 * Or call subscribeForNumberOfUnread(this) to only get changes of unread items.
 */
object OpalInbox : TBOpalInboxObservable(), OpalInboxObserver {

    private const val TAG = "OPAL Inbox"

    //copy of the inbox, so the adapter can work with.
    internal var inboxMessages: ArrayList<InboxMessage> = ArrayList()
        set(data) {
            // Every assignment posts an observer notification; the unread count is read only when
            // that post runs on the main thread.
            field = data
            notifyDataChanged()
        }
    private var numberOfUnread: Long = 0
    var instance: OpalInbox? = this



    /**
     * Add an OpalInboxObserver. That observer will be notified when the inbox has changed
     * @param observer Implementation of OpalInboxObserver
     */
    private fun observeOn(observer: OpalInboxObserver) {
        addObserver(observer)
    }

    /**
     * This will trigger the processes to notify the registered observer. The notification will happen on the Main Thread
     */
    private fun notifyDataChanged() {
        // With no observers nothing is posted. Any exception, such as a null Opal.ctx, is
        // swallowed and no notification happens.
        if (countObservers() > 0) {
            try {
                val mainHandler = Handler(Opal.ctx!!.mainLooper)
                mainHandler.post {
                    // Marking and notifying run together on the main thread, so each post allows
                    // one delivery to the observers registered at that moment.
                    setHasChanged()
                    notifyObservers(this.numberOfUnread)
                }
            } catch (e : Exception) {
            }
        }
    }

    /**
     * This will update the number of unread Items
     */
    private fun updateUnread() {
        // Without PushKit the count is not queried; observers receive the currently stored count.
        if (!PushKit.getInstance()!!.isAvailable) {
            notifyDataChanged()
            return
        }
        try {
            // Counting runs on the executor; if submit throws, it is swallowed and observers are
            // not notified.
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "updateUnread") {
                numberOfUnread = InboxManager.getInstance().countUnreadItems()
                notifyDataChanged()
            })
        } catch (e : Exception) {
        }
    }

    /**
     * To refresh the inbox. This will also trigger observers with the current content
     */
    @JvmStatic
    @Keep
    fun refresh() {
        Logger.external().d(TAG, "Refreshing Inbox")
        // Without PushKit observers get the cached messages instead of a server fetch.
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "refresh") {
            if (!PushKit.getInstance()!!.isAvailable) {
                instance!!.notifyDataChanged()
            } else {
                InboxManager.getInstance().fetchInbox(OpalInbox.instance)
            }
        })
    }

    /**
     * Register an observer. This will also trigger the refresh() method
     */
    @JvmStatic
    @Keep
    fun subscribeForInbox(observer: OpalInboxObserver) {
        Logger.external().d(TAG, "Subscribe to Inbox changes")
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "subscribeForInbox") {
            // The observer is added before the fetch starts, so it receives the fetched result.
            instance!!.observeOn(observer)
            if (!PushKit.getInstance()!!.isAvailable) {
                instance!!.notifyDataChanged()
            } else {
                InboxManager.getInstance().fetchInbox(OpalInbox.instance)
            };
        })
    }

    /**
     * Register an observer to only get informed about changes of the numer of unread items
     */
    @JvmStatic
    @Keep
    fun subscribeForNumberOfUnread(observer: OpalInboxObserver) {
        Logger.external().d(TAG, "Subscribe to Inbox changes")
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "subscribeForNumberOfUnread") {
            instance!!.observeOn(observer)
            if (!PushKit.getInstance()!!.isAvailable) {
                instance!!.notifyDataChanged()
            } else {
                //no refresh call, load unread only;
                instance!!.updateUnread()
            };
        })
    }

    /**
     * Unsubscribe a formerly registered observer
     */
    @JvmStatic
    @Keep
    fun unsubscribe(observer: OpalInboxObserver?) {
        Logger.external().d(TAG, "Unsubscribe from Inbox changes")
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "unsubscribe") {
            // A null observer is ignored instead of being passed to deleteObserver.
            if (instance != null && observer != null) {
                instance!!.deleteObserver(observer)
            }
        })
    }

    /**
     * Call to remove one Inbox Message from the Inbox
     * @param inboxMessage the message to delete
     */
    @JvmStatic
    @Keep
    fun deleteInboxMessage(inboxMessage: InboxMessage) {
        // Without PushKit the call returns at once; nothing is deleted and observers are not
        // notified.
        if (!PushKit.getInstance()!!.isAvailable) {
            return;
        }
        TBOpalExecutor.submit(TBOpalRunnable(TAG, "subscribeForInbox") {
            Logger.external().d(TAG, "Delete Inbox message")
            InboxManager.getInstance().deleteInboxMessageAsync(inboxMessage)
            instance!!.notifyDataChanged()
        })

    }

    /**
     * Will present the Inbox Message activity.
     * @param inboxMessage - the message to open
     */
    @JvmStatic
    @Keep
    fun presentInboxMessage(inboxMessage: InboxMessage) {
        //do not run this, if PushKit is not available
        if (!PushKit.getInstance()!!.isAvailable) {
            return;
        }
        try {
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "presentInboxMessage") {
                Logger.external().d(TAG, "Present Inbox message")

                // first get the inbox Item from the inboxMessage
                val inboxItem = InboxItem.getInboxItem(inboxMessage.itemID)
                // An unknown item ID ends the task after logging; no notification is cancelled and
                // nothing is shown.
                if (inboxItem == null) {
                    Logger.external().e(TAG, "Inbox Message is null")
                    return@TBOpalRunnable
                }

                // check if the user is the same as the stored inbox item
                if (inboxItem.user != null &&
                        TBOpalManager.getInstance().activeUser?.userID != null &&
                        inboxItem.user!!.userID != TBOpalManager.getInstance().activeUser?.userID) {
                    // Reached only when both the item's user and the active user have IDs and they
                    // differ; nothing is presented.
                    Logger.internal().e(TAG, "User missmatch")
                    return@TBOpalRunnable
                }

                // cancel the possible notification
                NotificationHelper.cancelNotification(inboxItem)

                // present the inbox message
                ActionHandler(Opal.ctx!!, getIntent(inboxItem)).processAction()

                Logger.external().d(TAG, "Successfully presented Inbox message")
            })
        } catch ( e : Exception ) {
            // Only a failing submit lands here; exceptions inside the task are not caught by this
            // block.
            Logger.external().e(TAG, TBOpalNotInitializedException.NOT_INITIALIZED)
        }
    }

    /**
     * Will return the Intent to Push the Message
     * @param inboxItem - the item to present
     * @return the intent that can be used to present the Inbox Message Acitivity
     */
    private fun getIntent(inboxItem : InboxItem) : Intent {
        val intent = Intent(PushStatics.ACTION_CAMPAIGN_OPENED)
        intent.setClass(Opal.ctx!!, TBOpalNotificationActivity::class.java)
        intent.putExtra("opal_source", PushStatics.PUSH_CAMPAIGN_ORIGIN.INBOX)
        intent.putExtra("Id", inboxItem.id)
        intent.putExtra("notification_id", inboxItem.campaignID)
        intent.putExtra("url", inboxItem.url)
        intent.putExtra("op_action", inboxItem.action)
        intent.putExtra("op_action_type", inboxItem.actionType)
        // With no active user this extra is null.
        intent.putExtra("user", TBOpalManager.getInstance().activeUser?.userID)
        intent.putExtra("inbox", true)
        // op_read is true once readAt is positive, so a readAt of 0 means unread.
        intent.putExtra("op_read", inboxItem.readAt > 0)
        intent.putExtra("notification_type", inboxItem.notificationType)
        // The extras entry is added only when the item's extra is not empty.
        if (!UtilitiesHelper.isEmpty(inboxItem.extra))
            intent.putExtra("extras", inboxItem.extra)

        return intent;
    }

    /**
     * Subscribe to inbox messages
     */
    @JvmStatic
    @Keep
    fun observeInboxMessages(): Flow<List<InboxMessage>> =
        callbackFlow { produceInboxMessages() }

    /**
     * Observe unread count
     */
    @JvmStatic
    @Keep
    fun observeUnreadCount(): Flow<Long> =
        callbackFlow { produceInboxCount() }


    // ### OPAL Inbox Observer implementation

    /**
     * Reloads the inbox messages and the number of unread items
     * and notifies the registered observers.
     */
    internal fun updateMessages() {
        // Assigning inboxMessages already posts one notification; the explicit call below posts
        // another.
        inboxMessages = InboxManager.getInstance().loadInboxMessages()
        numberOfUnread = InboxManager.getInstance().countUnreadItems()
        notifyDataChanged()
    }

    /**
     * Implementation of the OpalInboxObserver. The Opal Inbox uses this interface to register it self
     */
    override fun onInboxUpdate(messages: ArrayList<InboxMessage>, numberOfUnread: Long, error: OpalError?) {
        // TODO: Check if we need to get MainThread here because it's the client side communication from SDK
        // set the internal inbox and the number of unread messages.
        // this will trigger a notificaion to the UI, because the Inbox object
        // is listening to changes of inboxMessages var
        if (error == null) {
            // On success the given list and count replace the cached ones before observers are
            // told.
            inboxMessages = messages
            this@OpalInbox.numberOfUnread = numberOfUnread
            notifyDataChanged()
        } else {
            // Errors leave the cache untouched; observers receive the unchanged list, a count of 0
            // and the error.
            val mainHandler = Handler(Opal.ctx!!.mainLooper)
            mainHandler.post {
                setHasChanged()
                notifyObservers(error)
            }
        }
    }

}
