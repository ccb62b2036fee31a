package co.syvitro.opal.sdk.database

import androidx.annotation.Keep
import co.syvitro.opal.sdk.push.model.Owner
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

/**
 * Row wrapper for the "Inbox" table; every field is read from and written to contentValues under
 * its column name.
 */
class InboxItem : TBOpalDatabaseObject("Inbox") {
    // attributes

    var owner: Owner? = null

    /**
     * The type of the object.
     *
     * @return the type
     */
    override fun getType(): Int = MODEL_TYPE_INBOX_ITEM

    /**
     * Sets notification type.
     *
     * @param notificationType the notification type
     */
    /**
     * Gets notification type.
     *
     * @return the notification type
     */
    var notificationType: String?
        get() = contentValues.getAsString("notificationType")
        set(notificationType) {
            contentValues.put("notificationType", notificationType)
        }

    /**
     * Gets campaign id.
     *
     * @return the campaign id
     */
    /**
     * Sets campaign id.
     *
     * @param campaignID the campaign id
     */
    var campaignID: String?
        get() = contentValues.getAsString("campaignID")
        set(campaignID) {
            contentValues.put("campaignID", campaignID)
        }

    /**
     * Gets created at.
     *
     * @return the created at
     */
    /**
     * Sets created at.
     *
     * @param createdAt the created at
     */
    var createdAt: Long
        get() = contentValues.getAsLong("createdAt")!!
        set(createdAt) {
            contentValues.put("createdAt", createdAt)
        }

    /**
     * Gets deleted at.
     *
     * @return the deleted at
     */
    /**
     * Sets deleted at.
     *
     * @param deletedAt the deleted at
     */
    var deletedAt: Long
        get() = if (contentValues.containsKey("deletedAt")) contentValues.getAsLong("deletedAt")!! else 0
        set(deletedAt) {
            contentValues.put("deletedAt", deletedAt)
        }

    /**
     * Gets expires at.
     *
     * @return the expires at
     */
    /**
     * Sets expires at.
     *
     * @param expiresAt the expires at
     */
    var expiresAt: Long
        get() = contentValues.getAsLong("expiresAt")!!
        set(expiresAt) {
            contentValues.put("expiresAt", expiresAt)
        }

    /**
     * Gets read at.
     *
     * @return the read at
     */
    /**
     * Sets read at.
     *
     * @param readAt the read at
     */
    var readAt: Long
        get() = if (contentValues.containsKey("readAt")) contentValues.getAsLong("readAt")!! else 0
        set(readAt) {
            contentValues.put("readAt", readAt)
        }

    /**
     * Sets the extra field associated with this object.
     *
     * @param extraField the extra field
     */
    /**
     * Gets the extra field associated with this item.
     *
     * @return the extra field
     */
    var extra: String?
        get() = contentValues.getAsString("extra")
        set(extraField) {
            contentValues.put("extra", extraField)
        }

    /**
     * Gets text.
     *
     * @return the text
     */
    /**
     * Sets text.
     *
     * @param text the text
     */
    var text: String?
        get() = contentValues.getAsString("text")
        set(text) {
            contentValues.put("text", text)
        }

    /**
     * Gets title.
     *
     * @return the title
     */
    /**
     * Sets title.
     *
     * @param title the title
     */
    var title: String?
        get() = contentValues.getAsString("title")
        set(title) {
            contentValues.put("title", title)
        }

    /**
     * Gets url.
     *
     * @return the url
     */
    /**
     * Sets url.
     *
     * @param url the url
     */
    var url: String?
        get() = contentValues.getAsString("url")
        set(url) {
            contentValues.put("url", url)
        }

    // relations
    /**
     * Gets the user associated with the Inbox item, if there is none, then it returns null
     *
     * @return the user
     */
    var user: User?
        get() = if (contains("user") && !UtilitiesHelper.isEmpty(contentValues.getAsString("user"))) {
            val userId = contentValues.getAsLong("user")!!
            User.getUserWithId(userId, TBOpalManager.getInstance().currentApplication)
        } else {
            null
        }
        set(user) {
            contentValues.put("user", user?.id)
        }

    /**
     * Gets the device associated with the Inbox item.
     * @return the device
     */
    fun getDevice(): Device {
        // The id may be null if no device was ever set; what that yields depends on
        // getDeviceWithId.
        val deviceId = contentValues.getAsLong("device")
        return Device.getDeviceWithId(deviceId)
    }

    /**
     * Sets the device associated with the Inbox item.
     * @param device the device
     */
    fun setDevice(device: Device) {
        contentValues.put("device", device.id)
    }

    /**
     * Gets the image associated with this item
     *
     * @return the image
     */
    /**
     * Sets the image to associate with this item
     *
     * @param image the image
     */
    var image: String?
        get() = contentValues.getAsString("image")
        set(image) {
            contentValues.put("image", image)
        }

    var tag: String?
        get() = if (contains("tag")) {
            contentValues.getAsString("tag")
        } else null
        set(tag) {
            contentValues.put("tag", tag)
        }
    /**
     * Reads as -1 when absent. Both getInboxItem lookups require category to be non-null, so items
     * with no category are never returned by them.
     */
    var category: Int
        get() = if (contains("category")) {
            contentValues.getAsInteger("category")!!
        } else -1
        set(category) {
            contentValues.put("category", category)
        }
    var action: String?
        get() = if (contains("action")) {
            contentValues.getAsString("action")
        } else null
        set(action) {
            contentValues.put("action", action)
        }
    /**
     * Reads as 0 when the column is absent.
     */
    var actionType: Int
        get() = if (contains("actionType")) {
            contentValues.getAsInteger("actionType")!!
        } else 0
        set(actionType) {
            contentValues.put("actionType", actionType)
        }

    /**
     * Passing null stores an explicit null, which the user getter then reports as no user.
     */
    fun setUser(userId: Long?) {
        contentValues.put("user", userId)
    }

    var device: Long?
        get() = contentValues.getAsLong("device")
        set(deviceId) {
            contentValues.put("device", deviceId)
        }

    @Keep
    companion object {
        private const val TAG = "InboxItem"

        fun getInboxItem(id: Long): InboxItem? {
            Logger.internal().d(TAG, "getInboxItem")
            // Returns null when no row matches or when the matching row has no category.
            return selectSingle(
                    InboxItem::class.java,
                    "Inbox",
                    "category is not NULL AND Id = ?",
                    arrayOf(id.toString()), null) as InboxItem?
        }

        fun getInboxItem(campaignID: String): InboxItem? {
            Logger.internal().d(TAG, "getOrCreateInboxItem")
            return selectSingle(
                    InboxItem::class.java,
                    "Inbox",
                    "category is not NULL AND campaignID = ?",
                    arrayOf(campaignID), null) as InboxItem?
        }

        /**
         * A null campaignID never matches an existing row, so every such call creates and saves a
         * new item. New items get no category, so getInboxItem(campaignID) will not find them
         * until a category is stored.
         */
        fun getOrCreateInboxItem(campaignID: String?): InboxItem? {
            Logger.internal().d(TAG, "getOrCreateInboxItem")
            var inboxItem: InboxItem? = null
            if (campaignID != null) {
                inboxItem = getInboxItem(campaignID)
            }
            if (inboxItem == null) {
                inboxItem = InboxItem()
                inboxItem.device = TBOpalManager.getInstance().currentApplication.deviceId
                // Timestamps are stored as 0 explicitly so the getters without defaults, such as
                // expiresAt, do not throw on a fresh item.
                inboxItem.readAt = 0
                inboxItem.deletedAt = 0
                inboxItem.expiresAt = 0
                inboxItem.setServerStatus()
                inboxItem.campaignID = campaignID
                inboxItem.save()
            }
            return inboxItem
        }

        fun cleanInboxTable() {
            // Deletes only items that are locally marked deleted (deletedAt > 0), whose linked
            // ServerStatus row has status 1, and whose category is not 1. Rows with a NULL
            // category also fail "!= 1" in SQL, so they are kept.
            val inboxItems = rawQuery(InboxItem::class.java, "SELECT * FROM Inbox " +
                    "JOIN ( " +
                    "SELECT ServerStatus.Id AS ServerStatusId " +
                    "FROM ServerStatus " +
                    "WHERE ServerStatus.status = 1 " +
                    ") ServerStatus ON Inbox.serverStatus = ServerStatusId " +
                    " WHERE deletedAt > 0 " +
                    "AND category !=1 ;") as ArrayList<InboxItem?>?
            if (inboxItems != null) {
                for (inboxItem in inboxItems) {
                    inboxItem!!.delete()
                }
            }
        }

        fun emptyTable() {
            TBOpalBaseDatabaseObject.emptyTable("Inbox")
        }
    }
}
