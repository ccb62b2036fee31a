/*
 * Keeps a local store of inbox messages in step with the server and turns it into InboxMessage
 * lists for the app. A fetch goes from fetchInbox to requestInbox on the executor, which records
 * the active user in requestUserId, sets fetchStarted and hands an InboxFetcher to
 * PushRequestManager. parseResponse takes a server reply, drops expired rows, streams the
 * "messages" array through parseMessages and parseInboxItem into InboxItem rows, and saves them in
 * one batch. readInboxItem and deleteInboxItem change rows locally and report them to the server,
 * while getReadItemsToSync and getDeletedItemsToSync find rows whose ServerStatus.status is -1.
 * loadInboxMessages and countUnreadItems read the stored rows back for display.
 */
package co.syvitro.opal.sdk.push.inbox

import android.util.JsonReader
import android.util.JsonToken
import androidx.annotation.Keep
import app.notify.ActionHandler
import app.notify.InboxMessageComparator
import app.notify.NotificationHelper
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalBaseDatabaseObject
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.Tables
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.push.PushKit
import co.syvitro.opal.sdk.push.io.PushRequestManager
import co.syvitro.opal.sdk.push.model.InboxMessage
import co.syvitro.opal.sdk.push.model.Owner
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject

/**
 * Used as one shared instance through getInstance; the instance fields below carry state from a
 * fetch request to the parsing of its reply.
 */
class InboxManager : Tables {

    @Keep
    companion object {
        val TAG = InboxManager::class.java.simpleName
        /**
         * Created on the first getInstance call and kept from then on.
         */
        private var instance: InboxManager? = null
        @JvmField
        var fetchStarted = false
        /**
         * Consumes exactly one message object from the reader, whether or not it returns an item.
         * It merges that object into the stored InboxItem for the same campaign and owner, or into
         * a new one. The returned item is not saved here; parseResponse saves the whole batch.
         */
        fun parseInboxItem(
            reader: JsonReader,
            deviceId: Long?,
            userId: Long?,
        ): InboxItem? {
            // Defaults mark absent fields: 0 for the timestamps means unset, category stays -1 and
            // actionType 0.
            var title: String? = null
            var createdAt: Long = 0
            var expiresAt: Long = 0
            var text: String? = null
            var image: String? = null
            var url: String? = null
            var extra: String? = null
            var category = -1
            var actionType = 0
            var deletedAt: Long = 0
            var readAt: Long = 0
            var owner: Owner? = null
            var campaignId: String? = null
            var action: String? = null
            var campaignSubtype: Int? = null

            reader.beginObject()

            while (reader.hasNext()) {
                val name = reader.nextName()
                // When a known key holds JSON null, its branch is not taken, so the final else
                // skips the null and the default stays.
                if (name == "deletedAt" && reader.peek() !== JsonToken.NULL) {
                    deletedAt = reader.nextLong()
                } else if (name == "expiresAt" && reader.peek() !== JsonToken.NULL) {
                    expiresAt = reader.nextLong()
                } else if (name == "readAt" && reader.peek() !== JsonToken.NULL) {
                    readAt = reader.nextLong()
                } else if (name == "title" && reader.peek() !== JsonToken.NULL) {
                    title = reader.nextString()
                } else if (name == "campaign_id" && reader.peek() !== JsonToken.NULL) {
                    campaignId = reader.nextString()
                } else if (name == "image_url" && reader.peek() !== JsonToken.NULL) {
                    image = reader.nextString()
                } else if (name == "createdAt" && reader.peek() !== JsonToken.NULL) {
                    createdAt = reader.nextLong()
                } else if (name == "extra" && reader.peek() !== JsonToken.NULL) {
                    // Each value of the flat extra object is tried as a string first. JsonReader's
                    // nextString also accepts numbers and returns their text, so numbers are kept
                    // as strings and booleans fall through to nextBoolean. A null, object or array
                    // fails every read and is skipped. Example: {"n": 5, "on": true, "x": null} is
                    // stored as the text of {"n":"5","on":true}.
                    val extraObject = JSONObject()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val extraName = reader.nextName()

                        var extraValue: Any? = null
                        try {
                            extraValue = reader.nextString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            try {
                                extraValue = reader.nextBoolean()
                            } catch (e1: Exception) {
                                e.printStackTrace()
                                try {
                                    extraValue = reader.nextDouble()
                                } catch (e1: Exception) {
                                    e.printStackTrace()
                                    try {
                                        extraValue = reader.nextInt()
                                    } catch (e1: Exception) {
                                        e.printStackTrace()
                                        try {
                                            extraValue = reader.nextLong()
                                        } catch (e1: Exception) {
                                            e.printStackTrace()
                                            reader.skipValue()
                                        }
                                    }
                                }
                            }
                        }
                        // Keys with an empty name or a value that could not be read are left out;
                        // a put that throws is logged and only that key is lost.
                        if (!UtilitiesHelper.isEmpty(extraName) && extraValue != null) {
                            try {
                                extraObject.put(extraName, extraValue)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    reader.endObject()
                    extra = extraObject.toString()
                } else if (name == "text" && reader.peek() !== JsonToken.NULL) {
                    text = reader.nextString()
                } else if (name == "url" && reader.peek() !== JsonToken.NULL) {
                    url = reader.nextString()
                } else if (name == "owner" && reader.peek() !== JsonToken.NULL) {
                    // Only the owner's type is kept: the id is read and dropped and other keys are
                    // skipped. An owner without a type keeps type null, so the item is skipped
                    // below.
                    var type: String? = null
                    val ownerObject = Owner()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val ownerName = reader.nextName()
                        if (ownerName == "type") {
                            type = reader.nextString()
                        } else if (ownerName == "id") {
                            reader.nextString()
                        } else {
                            reader.skipValue()
                        }
                    }
                    reader.endObject()
                    ownerObject.type = type
                    owner = ownerObject
                } else if (name == "category" && reader.peek() !== JsonToken.NULL) {
                    category = reader.nextInt()
                } else if (name == "action_type" && reader.peek() !== JsonToken.NULL) {
                    actionType = reader.nextInt()
                } else if (name == "action" && reader.peek() !== JsonToken.NULL) {
                    action = reader.nextString()
                } else if (name == "campaign_subtype" && reader.peek() !== JsonToken.NULL) {
                    campaignSubtype = reader.nextInt()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            val where: String
            val whereArgs: Array<String>
            // A user-owned item is looked up by campaign and active user, a device-owned one by
            // campaign and device. An item without a campaign_id, without an owner of either type,
            // or owned by a user while none is active is skipped, and the rest of the "messages"
            // array is still read.
            if (campaignId == null) return null
            if (owner?.type == Owner.OWNER_TYPE_USER && userId != null) {
                where = "campaignID = ? AND user = ?"
                whereArgs = arrayOf(campaignId, userId.toString())
            } else if (owner?.type == Owner.OWNER_TYPE_DEVICE && deviceId != null) {
                where = "campaignID = ? AND device = ?"
                whereArgs = arrayOf(campaignId, deviceId.toString())
            } else {
                return null
            }
            // Looks up the stored row that matches the where clause chosen above.
            var inboxItem =
                TBOpalBaseDatabaseObject.selectSingle(InboxItem::class.java, "Inbox", where, whereArgs, null) as InboxItem?
            if (inboxItem == null) {
                // A new item that is already deleted on the server is never created. A stored one
                // with deletedAt above 0 is removed from the database instead of being updated.
                if (deletedAt != 0L) {
                    return null
                }
                inboxItem = InboxItem.getOrCreateInboxItem(null)
            } else if (deletedAt > 0) {
                inboxItem.delete()
                return null
            }
            // Gives the item a server-status record when it has none, before setStatusFalse or
            // setStatusOK is called on it.
            if (inboxItem!!.serverStatusId == null) {
                inboxItem.setServerStatus()
            }
            // && binds tighter than ||, so the status is set false when the item was read or
            // deleted locally but the server still reports 0 for that field, unless category is 1.
            // Example, with nothing deleted: server readAt 0, stored readAt 500 and category 2
            // give setStatusFalse; category 1, or server readAt 600, gives setStatusOK.
            if ((readAt == 0L && inboxItem.readAt > 0 || deletedAt == 0L && inboxItem.deletedAt > 0) && category != 1) {
                inboxItem.setStatusFalse()
            } else {
                inboxItem.setStatusOK()
            }
            // The server's values replace the stored text fields, with null when the reply left a
            // field out.
            inboxItem.title = title
            // A missing, empty or literal "null" image leaves the stored image in place.
            if (!UtilitiesHelper.isEmpty(image) && image != "null") inboxItem.image = image
            inboxItem.campaignID = campaignId
            inboxItem.createdAt = createdAt
            inboxItem.expiresAt = expiresAt
            inboxItem.extra = extra
            inboxItem.owner = owner
            inboxItem.text = text
            inboxItem.url = url
            // Local read and delete times are never overwritten: the server value only fills a 0.
            // Example: stored 0 and server 300 gives 300; stored 200 and server 300 keeps 200.
            if (inboxItem.readAt == 0L) {
                inboxItem.readAt = readAt
            }
            if (inboxItem.deletedAt == 0L) {
                inboxItem.deletedAt = deletedAt
            }
            inboxItem.category = category
            // Only user-owned items get the user set. device is set on every item, user-owned ones
            // included, so the device filters of the sync queries and of countUnreadItems match
            // them too.
            if (inboxItem.owner?.type == Owner.OWNER_TYPE_USER) {
                inboxItem.setUser(userId)
            }
            inboxItem.device = deviceId
            inboxItem.action = action
            inboxItem.actionType = actionType
            // Stored as text; when the reply has no campaign_subtype, the stored value is kept.
            if (campaignSubtype != null) inboxItem.notificationType =
                    campaignSubtype.toString()
            return inboxItem
        }

        /**
         * Converts a stored InboxItem into the InboxMessage handed to the app.
         */
        fun toInboxMessage(item: InboxItem): InboxMessage {
            val message = InboxMessage()
            message.createdAt = item.createdAt
            message.expiresAt = item.expiresAt
            message.title = item.title
            message.image = item.image
            // Actionable when the item has a url or its actionType is one that ActionHandler lists
            // as actionable.
            message.isActionable = !UtilitiesHelper.isEmpty(item.url) ||
                    ActionHandler.ACTIONABLE_TYPES.contains(item.actionType)
            // Extra that does not parse as a JSON object is ignored, and message.extra stays
            // unset.
            try {
                if (item.extra != null) {
                    message.extra = JSONObject(item.extra)
                }
            } catch (e: JSONException) {
            }
            // Needs a saved item with an id; an item without one throws here, and
            // loadInboxMessages catches that per item.
            message.itemID = item.id!!
            message.isRead = item.readAt > 0
            message.text = item.text
            return message
        }

        /**
         * Lazily created under the companion's lock, so concurrent first calls share one instance.
         */
        @Synchronized
        fun getInstance(): InboxManager {
            if (instance == null) {
                instance = InboxManager()
            }
            return instance!!
        }

        /**
         * Uses the server's clock from the reply, not the device's; expiresAt 0 means the item
         * never expires. Example: serverTime 1000 deletes expiresAt 999 and keeps 1000 and 0.
         */
        fun deleteExpiredItems(serverTime: Long) {
            Logger.internal().d(TAG, "Delete Expired Inbox Items")
            val items: ArrayList<InboxItem?>? =
                TBOpalBaseDatabaseObject.select(
                    InboxItem::class.java,
                    "Inbox",
                    "expiresAt > 0 AND expiresAt < ?",
                    arrayOf(serverTime.toString())
                ) as ArrayList<InboxItem?>?
            if (items != null) {
                for (item in items) {
                    item!!.delete()
                }
            }
        }
        /**
         * Runs fetchInbox on the executor for the shared instance. fetchInbox submits requestInbox
         * again, so the request runs two executor hops later. A failing submit is ignored.
         */
        fun fetchInboxInternal() {
            try {
                TBOpalExecutor.submit(
                    TBOpalRunnable(
                        TAG,
                        "fetchInboxInternal"
                    ) {
                        getInstance().fetchInbox(OpalInbox.instance)
                    }
                )
            } catch (e: Exception) {
            }
        }

        /**
         * Requests the inbox items from the server, unless a fetch was already started.
         *
         * @param inbox inbox passed to the request callback
         * @param inboxManager manager passed to the request callback
         */
        fun requestInbox(inbox: OpalInbox?, inboxManager: InboxManager) {
            val inboxFetcher = InboxFetcher(inbox, inboxManager)
            if (!fetchStarted) {
                try {
                    // If getting the current application throws, fetchStarted has not been set
                    // yet, so that failure leaves later calls free to try again.
                    val currentApplication = TBOpalManager.getInstance().currentApplicationOrThrow
                    fetchStarted = true
                    // Captured now so that parseMessages stores the reply for the user who was
                    // active when it was requested.
                    inboxManager.requestUserId = currentApplication.activeUserId
                    PushRequestManager.getInstance().requestInboxItems(
                        inboxFetcher,
                        currentApplication
                    )
                } catch (e: Exception) {
                    Logger.external().e(
                        "fetchInbox",
                        TBOpalNotInitializedException.NOT_INITIALIZED
                    )
                }
            }
        }

        /**
         * Marks the InboxItem of the given message as deleted and sends the deletion to the server.
         *
         * @param inboxMessage message whose item is deleted
         */
        fun deleteInboxItem(inboxMessage: InboxMessage) {
            val inboxItem: InboxItem = InboxItem.getInboxItem(inboxMessage.itemID)
                ?: run {
                    Logger.external().e(
                        TAG,
                        "Inbox Message is null"
                    )
                    return
                }
            // The user check only applies when both the item and the active user have a user id;
            // device-owned items, and calls with no active user, go through.
            if (inboxItem.user != null &&
                TBOpalManager.getInstance().activeUser?.userID != null &&
                inboxItem.user!!.userID != TBOpalManager.getInstance().activeUser?.userID
            ) {
                Logger.internal()
                    .w(TAG, "User missmatch")
                return
            }
            NotificationHelper.cancelNotification(inboxItem)
            // Saved with deletedAt set before the request is sent, so loadInboxMessages, which
            // only loads deletedAt = 0, no longer lists it.
            inboxItem.deletedAt = UtilitiesHelper.currentTimeSeconds()
            inboxItem.save()
            val list = ArrayList<InboxItem>()
            list.add(inboxItem)
            PushRequestManager.getInstance().deleteInboxItems(list)
            Logger.external().d(
                TAG,
                "Successfully deleted Inbox message"
            )
            // Refreshes the inbox view, if one exists, after the change.
            OpalInbox.instance?.updateMessages()
        }

        /**
     * updates the OPAL Inbox Activity (if it is visible)
     *
     */
    fun updateOpalInbox() {
        OpalInbox.instance?.updateMessages()
    }


        /**
         * Selects rows of this device that have a category, were read locally, and whose
         * ServerStatus.status is -1. Returns null when there is no current application or the
         * device id is null. The id is a Long, so placing it straight into the SQL text yields a
         * plain number.
         */
        fun getReadItemsToSync(): ArrayList<InboxItem>? {
            try {
                val deviceId: Long =
                    TBOpalManager.getInstance().currentApplicationOrThrow.deviceId ?: return null
                return TBOpalBaseDatabaseObject.rawQuery(
                    InboxItem::class.java,
                    "SELECT Inbox.* FROM Inbox" +
                            " LEFT JOIN ServerStatus" +
                            " ON Inbox.serverStatus = ServerStatus.Id" +
                            " WHERE ServerStatus.status = -1" +
                            " AND device = $deviceId" +
                            " AND category is not NULL AND readAt > 0;"
                ) as ArrayList<InboxItem>
            } catch (e: TBOpalException) {
            }
            return null
        }


        /**
         * Same selection as getReadItemsToSync, but for rows with deletedAt above 0.
         */
        fun getDeletedItemsToSync(): ArrayList<InboxItem>? {
            try {
                val deviceId: Long =
                    TBOpalManager.getInstance().currentApplicationOrThrow.deviceId ?: return null
                return TBOpalBaseDatabaseObject.rawQuery(
                    InboxItem::class.java,
                    "SELECT Inbox.* FROM Inbox" +
                            " LEFT JOIN ServerStatus" +
                            " ON Inbox.serverStatus = ServerStatus.Id" +
                            " WHERE ServerStatus.status = -1" +
                            " AND device = $deviceId" +
                            " AND category is not NULL AND deletedAt > 0;"
                ) as ArrayList<InboxItem>
            } catch (e: TBOpalException) {
            }
            return null
        }
    }

        /**
         * Counts rows with a title and a category that are unread, not deleted and not expired by
         * the device clock (expiresAt 0 never expires), for this device and for either no user or
         * the active user. With no active user, the text becomes "user = null", which matches no
         * row in SQL, so only rows without a user count. Any failure gives 0.
         */
        fun countUnreadItems(): Long {
            return try {
                val application = TBOpalManager.getInstance().currentApplicationOrThrow
                TBOpalBaseDatabaseObject.queryNumEntries(
                    "Inbox",
                    "title is not NULL AND category is not NULL AND readAt = 0 " +
                            " AND deletedAt = 0 " +
                            " AND ( expiresAt = 0 OR expiresAt > ${UtilitiesHelper.currentTimeSeconds()} ) AND device = ${application.deviceId}" +
                            " AND ( user is NULL  OR user = ${application.activeUserId} ) ;"
                )
            } catch (e: Exception) {
                0
            }
        }

        fun deleteInboxMessageAsync(inboxMessage: InboxMessage) {
            // Does nothing when PushKit reports itself unavailable; getInstance() is asserted
            // non-null.
            if (!PushKit.getInstance()!!.isAvailable) {return}
            try {
                // deleteInboxItem runs on the executor; a failing submit is logged as not
                // initialised.
                TBOpalExecutor.submit(
                    TBOpalRunnable(
                        TAG,
                        "getInbox deleteInboxItemFromInboxMessage"
                    ) { deleteInboxItem(inboxMessage) }
                )
            } catch (e: Exception) {
                Logger.external()
                    .e(
                        TAG,
                        TBOpalNotInitializedException.NOT_INITIALIZED
                    )
            }
        }
        /**
         * Refreshes the inbox view on the executor; a failing submit is ignored.
         */
        fun updateInboxMessages() {
            try {
                TBOpalExecutor.submit(
                    TBOpalRunnable(
                        TAG,
                        "updateInboxMessages"
                    ) { updateOpalInbox() }
                )
            } catch (e: Exception) {
            }
        }

        /**
         * Marks the InboxItem with the given id as read and sends the read state to the server.
         *
         * @param id id of the InboxItem to mark as read
         */
        fun readInboxItem(id: Long) {
            val inboxItem: InboxItem = InboxItem.getInboxItem(id) ?: return
            // A stored read time is kept: readAt only moves from 0 to a value.
            if (inboxItem.readAt == 0L) {
                inboxItem.readAt = UtilitiesHelper.currentTimeSeconds()
                inboxItem.save()
            }
            // The read state is sent to the server even when the item was already read.
            val list = ArrayList<InboxItem>()
            list.add(inboxItem)
            PushRequestManager.getInstance().readInboxItems(list)
            updateInboxMessages()
        }

    /**
     * Replaced by a new list on every loadInboxMessages call, not appended to.
     */
    var inboxMessages: ArrayList<InboxMessage> = ArrayList()
    /**
     * The last server_time seen; parseResponse and parseMessages both set it from the same reply.
     */
    var serverTime: Long = 0
    // The user the running fetch was requested for: its reply is stored for that user, even if
    // another user became active before the reply came.
    var requestUserId: Long? = null

    /**
     * Reads the reply twice: first as a JSONObject for server_time and the expiry cleanup, then as
     * text streamed through a JsonReader for the messages.
     */
    fun parseResponse(response: JSONObject) {

        try {
            // A reply without server_time throws JSONException here. It is logged, no expired
            // items are deleted, and the messages are still parsed.
            serverTime = response.getLong("server_time")
            if (UtilitiesHelper.isNotEmpty("" + serverTime)) {
                deleteExpiredItems(serverTime)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        try {
            val responseAsString = response.toString()
            val bytedataStringInputstream =
                ByteArrayInputStream(responseAsString.toByteArray(Charsets.UTF_8))
            val reader =
                JsonReader(InputStreamReader(bytedataStringInputstream, "UTF-8"))
            try {
                val items: ArrayList<InboxItem>
                try {
                    items = parseMessages(reader)
                } finally {
                    // The reader is closed even when parsing throws. Such an error lands in the
                    // catch below, and no item from that reply is saved.
                    reader.close()
                }
                if (items.size > 0) {
                    // All items of the reply are saved together, and only after the whole reply
                    // has parsed.
                    TBOpalBaseDatabaseObject.saveAll(items)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun parseMessages(reader: JsonReader): ArrayList<InboxItem> {
        val items = ArrayList<InboxItem>()
        try {
            // A TBOpalException is caught below, and the items parsed so far are returned.
            // deviceId and requestUserId may be null, and parseInboxItem then skips device-owned
            // or user-owned items.
            val application = TBOpalManager.getInstance().currentApplicationOrThrow
            val deviceId = application.deviceId
            val userId = requestUserId
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "server_time") {
                    serverTime = reader.nextLong()
                } else if (name == "messages") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val inboxItem = parseInboxItem(reader, deviceId, userId)
                        if (inboxItem != null) {
                            items.add(inboxItem)
                        }
                    }
                    reader.endArray()
                } else {
                    reader.skipValue()
                }
            }
            return items
        } catch (e: TBOpalException) {
        }
        return items
    }


    // actual load operations.

    fun loadInboxMessages(): ArrayList<InboxMessage> {
        inboxMessages = ArrayList<InboxMessage>()
        try {
            val application = TBOpalManager.getInstance().currentApplicationOrThrow
            val deviceId = application.deviceId
            // Device items are those with no user. User items are loaded for the active user on
            // any device, since their query has no device filter. Neither query drops expired
            // items.
            val userId = application.activeUserId

            //load inbox items for device
            val inboxItemsDevice: ArrayList<InboxItem?>? =
                TBOpalBaseDatabaseObject.select(
                    InboxItem::class.java,
                    "Inbox",
                    "device = ? AND deletedAt = 0 AND category is not NULL AND user is NULL",
                    arrayOf(deviceId!!.toString())
                ) as ArrayList<InboxItem?>?

            //load inbox items for user
            var inboxItemsUser: ArrayList<InboxItem?>? = null
            if (userId != null) {
                inboxItemsUser =
                    TBOpalBaseDatabaseObject.select(
                        InboxItem::class.java,
                        "Inbox",
                        "deletedAt = 0 AND category is not NULL AND user = ?",
                        arrayOf(userId.toString())
                    ) as ArrayList<InboxItem?>?
            }
            if (inboxItemsDevice != null) {
                Logger.internal()
                    .d(TAG, "deviceList size: " + inboxItemsDevice.size)
                // Rows without a title are not shown; a row that fails to convert is logged and
                // skipped.
                for (item in inboxItemsDevice) {
                    try {
                        if (!UtilitiesHelper.isEmpty(
                                item!!.title
                            )
                        ) {
                            inboxMessages.add(toInboxMessage(item))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (inboxItemsUser != null) {
                Logger.internal()
                    .d(TAG, "userList size: " + inboxItemsUser.size)
                for (item in inboxItemsUser) {
                    try {
                        if (!UtilitiesHelper.isEmpty(
                                item!!.title
                            )
                        ) {
                            inboxMessages.add(toInboxMessage(item))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            try {
                // Sorted with InboxMessageComparator; the sorted list also stays in inboxMessages.
                Collections.sort(
                    inboxMessages,
                    InboxMessageComparator()
                )
            } catch (e: TBOpalException) {
            }
        } catch (e: TBOpalException) {
        }
        return inboxMessages
    }

    // inbox items
    fun fetchInbox(inbox: OpalInbox?) {
        // Returns without requesting when PushKit is unavailable; otherwise requestInbox runs on
        // the executor with this instance as the manager.
        if (!PushKit.getInstance()!!.isAvailable) {return}
        val inboxManager = this
        try {
            TBOpalExecutor.submit(
                TBOpalRunnable(
                    TAG,
                    "getInbox"
                ) { requestInbox(inbox, inboxManager) }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }




}
