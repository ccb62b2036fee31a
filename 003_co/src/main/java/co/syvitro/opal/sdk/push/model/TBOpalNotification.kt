/*
 * Turns an incoming push notification's string data map into typed fields, and can store it as an
 * inbox item. The init block reads each field once from opNotification.data and puts defaults in
 * for most missing or unparsable values. The companion helpers choose the collapse key and parse
 * the +extra JSON. saveInboxItem then copies these fields, with values from the +inbox_data JSON,
 * onto an InboxItem, saves it, and asks InboxManager to refresh its messages.
 */
package co.syvitro.opal.sdk.push.model

import androidx.annotation.Keep
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.push.inbox.InboxManager
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import org.json.JSONException
import org.json.JSONObject

class TBOpalNotification(val opNotification: OPBaseNotification) {

    val notificationId: String = opNotification.id

    val url: String?
    val user: String? = opNotification.user
    val inboxEnabled: Boolean
    val extra: JSONObject?
    val collapseKey: String
    var autoCancel: Boolean
    val extendedNotificationStyle: Int
    val bigText: String?
    val bigContentTitle: String?
    val summaryText: String?
    val inboxData: JSONObject

    val action: String?
    var actionType: Int

    val title: String?
    val text: String?

    init {
        opNotification.type
        val data = opNotification.data
        Logger.internal().d(TAG, "createNotificationFromIntent")
        Logger.internal().d("PUSH_PAYLOAD", data.toString())

        this.title = data["+notification_title"]
        this.text = data["+notification_text"]
        this.url = data["+url"]
        this.action = data["+action"]
        // Any missing or non-numeric +action_type leaves 0. For example, "abc" makes parseInt
        // throw, and the catch resets the value to 0.
        this.actionType = 0
        try {
            val actionType = data["+action_type"]
            if (actionType != null)
                this.actionType = Integer.parseInt(actionType)
        } catch (e: Exception) {
            this.actionType = 0
        }

        this.inboxEnabled = UtilitiesHelper.convertStringToBoolean(data["+inbox"])
        this.extra = getExtra(data)

        // Without a usable collapse key, the current time keeps notifications apart. FCM keeps
        // collapse_key out of the message's data, so it is taken from the message itself.
        val collapseKey = getCollapseKey(data + ("collapse_key" to opNotification.remoteMessage.collapseKey))
        // For example, "opal:promo" becomes "promo". A key such as "promo" without the prefix
        // gives null here and becomes a millisecond timestamp.
        this.collapseKey = if (collapseKey == null || collapseKey.isBlank())
            System.currentTimeMillis().toString()
        else
            collapseKey

        // Auto-cancel is on unless auto_cancel holds a non-empty value; in that case
        // convertStringToBoolean decides.
        this.autoCancel = true
        try {
            val value = data["auto_cancel"]
            if (value == null || value.isEmpty()) {
                this.autoCancel = true
            } else {
                this.autoCancel = UtilitiesHelper.convertStringToBoolean(data["auto_cancel"])
            }
        } catch (e: Exception) {
            this.autoCancel = true
        }

        var value: String? = data["extended_notification_style"]
        // A missing or empty value gives DEFAULT_STYLE (1); a value of "3" gives 3.
        this.extendedNotificationStyle = if (value == null || value.isEmpty()) {
            ExtendedNotificationStyle.DEFAULT_STYLE
        } else {
            Integer.parseInt(value)
        }

        this.bigText = data["big_text"]
        this.bigContentTitle = data["big_content_title"]
        this.summaryText = data["summary_text"]
        // inboxData starts as an empty object, so it is never null. If +inbox_data holds malformed
        // JSON, it stays empty, every lookup in saveInboxItem fails, and each field keeps its
        // fallback.
        var inboxData = JSONObject()

        value = data["+inbox_data"]
        if (!UtilitiesHelper.isEmpty(value)) {
            try {
                inboxData = JSONObject(value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        this.inboxData = inboxData
    }

    /**
     * Returns -1 when the inbox is disabled or a NullPointerException occurs. Otherwise it returns
     * whatever InboxItem.save() returns. The caller's tag is stored on the item.
     */
    fun saveInboxItem(tag: String): Long {
        try {
            if (!this.inboxEnabled) {
                return -1
            }
            val inboxItem = InboxItem.getOrCreateInboxItem(notificationId)
            if (this.extra != null) {
                // The !! calls on inboxItem throw NullPointerException if getOrCreateInboxItem
                // returns null. The catch at the end turns that into -1.
                inboxItem!!.extra = this.extra.toString()
            }

            val owner = Owner()
            if (this.user != null) {
                owner.type = Owner.OWNER_TYPE_USER
                inboxItem!!.user = User.getOrCreateUser(this.user, false)
            } else {
                // A null deviceId makes this !! throw, which also ends in -1.
                val tmpDeviceId = TBOpalManager.getInstance().currentApplication.deviceId!!.toString()
                owner.type = Owner.OWNER_TYPE_DEVICE
                inboxItem!!.device = TBOpalManager.getInstance().currentApplication.deviceId
            }
            inboxItem.owner = owner
            inboxItem.text = this.text
            inboxItem.url = this.url
            inboxItem.tag = tag
            inboxItem.action = this.action
            inboxItem.actionType = this.actionType
            try {
                inboxItem.notificationType = opNotification.type.value
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // This overwrites the notification text set above, but only when inboxData has a
                // "text" key. A missing key makes getString throw, so the earlier text stays.
                inboxItem.text = this.inboxData.getString("text")
            } catch (e: Exception) {
            }

            try {
                // createdAt and expiresAt are set only when the key exists and holds a number;
                // otherwise they keep their previous values.
                inboxItem.createdAt = this.inboxData.getLong("createdAt")
            } catch (e: Exception) {
            }

            try {
                inboxItem.expiresAt= this.inboxData.getLong("expiresAt")
            } catch (e: Exception) {
            }

            try {
                // With org.json, getString on an explicit JSON null returns the string "null".
                // That value is therefore excluded along with empty strings.
                if (!UtilitiesHelper.isEmpty(this.inboxData.getString("image_url")) && this.inboxData.getString("image_url") != "null") {
                    inboxItem.image= this.inboxData.getString("image_url")
                }
            } catch (e: Exception) {
            }

            try {
                inboxItem.title= this.inboxData.getString("title")
            } catch (e: Exception) {
            }

            try {
                inboxItem.category= this.inboxData.getInt("category")
            } catch (e: Exception) {
                // A missing or non-integer category is stored as -1.
                inboxItem.category= -1
            }

            val result = inboxItem.save()!!
            // This refresh runs only after a successful save, so the messages InboxManager reloads
            // include this item.
            InboxManager.getInstance().updateInboxMessages()
            return result
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return -1
    }

    @Keep
    companion object {
        private val TAG = "TBOpalNotification"

        // Only collapse keys prefixed with "opal:" are used, without the prefix
        private fun getCollapseKey(data: Map<String, String?>): String? {
            val collapseKey = data["collapse_key"]
            // A key of exactly "opal:" gives an empty string. The constructor treats that as blank
            // as well and uses the timestamp.
            if (collapseKey == null || collapseKey.isBlank()) {
                return null
            }
            if (collapseKey.startsWith("opal:")) {
                return collapseKey.substring(5)
            }

            return null

        }

        /**
         * Returns null when +extra is missing or empty. Malformed JSON leaves the empty object
         * created before the parse, so saveInboxItem then stores "{}".
         */
        private fun getExtra(data: Map<String, String>?): JSONObject? {
            var extra: JSONObject? = null
            val extraString = data?.get("+extra")
            if (!UtilitiesHelper.isEmpty(extraString)) {
                extra = JSONObject()
                try {
                    extra = JSONObject(extraString)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return extra
        }
    }
}
