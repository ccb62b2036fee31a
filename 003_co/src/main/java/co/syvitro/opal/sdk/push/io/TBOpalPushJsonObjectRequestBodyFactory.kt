/*
 * Builds the JSON bodies for the push requests that PushRequestManager sends. The enable and
 * disable bodies carry only the current application's device entity id. The inbox body adds the
 * device creation time, the OS, a user id and a timestamp. Delete and read bodies hold one object
 * per inbox item under "deleted" or "read". Each builder logs the body and returns it even when a
 * put fails, so the caller may receive a partly filled object.
 */
package co.syvitro.opal.sdk.push.io

import co.syvitro.opal.sdk.database.Application
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object TBOpalPushJsonObjectRequestBodyFactory {

    private val TAG = TBOpalPushJsonObjectRequestBodyFactory::class.java.simpleName

    /**
     * ****** Enable/Disable Push Messaging *********
     */

    fun createEnablePushBody(): JSONObject {

        val body = JSONObject()

        try {
            // deviceEntityId is read from TBOpalManager's current application at call time, not
            // passed in.
            body.put("entity_id", TBOpalManager.getInstance().currentApplication.deviceEntityId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Logger.internal().e(TAG, "Object: $body")

        return body
    }

    /**
     * Produces the same content as createEnablePushBody; only the endpoint it is sent to tells the
     * server which action is meant.
     */
    fun createDisablePushBody(): JSONObject {

        val body = JSONObject()

        try {
            body.put("entity_id", TBOpalManager.getInstance().currentApplication.deviceEntityId)

        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Logger.internal().e(TAG, "Object: $body")

        return body
    }


    /**
     * ****** Get Inbox *********
     */
    fun createInboxRequestBody(application: Application): JSONObject {

        val body = JSONObject()
        try {
            val device = application.device
            // Stays 0 when the application has no device, and a user timestamp then replaces it
            // only if it is below 0.
            var timestamp: Long = 0

            if (device != null) {
                timestamp = device.lastInboxAccess
            }


            val user = TBOpalManager.getInstance().activeUser


            if (user != null) {
                val userTimestamp = user.lastInboxAccess

                Logger.internal().d(TAG, "USER timestamp: $userTimestamp")

                // Keeps the earlier of the two last-access times. Example: device 500 and user 300
                // send 300; device 300 and user 500 also send 300.
                if (timestamp > userTimestamp) {
                    timestamp = userTimestamp
                }
            }


            // With no device, entity_id and created_at are put as Kotlin null, which
            // JSONObject.put treats as removing the key.
            body.put("entity_id", device?.entityID)
            body.put("created_at", device?.createdAt)
            body.put("entity_os", Statics.ANDROID_OS)
            // Without an active user, a device-only inbox, user_id is sent as null.
            body.put("user_id", UtilitiesHelper.getStringOrJSONObjectNULL(user?.userID))
            body.put("timestamp", timestamp)

        } catch (e: Exception) {
            e.printStackTrace()
        }


        Logger.internal().e(TAG, "Object: $body")

        return body
    }




    /**
     * ****** Delete/Read InboxItem *********
     */
    fun createDeleteBody(application: Application, items: List<InboxItem>): JSONObject {

        val body = JSONObject()
        try {
            val array = JSONArray()

            for (item in items) {
                val itemJson = JSONObject()
                itemJson.put("campaign_id", item.campaignID)
                itemJson.put("category", item.category)
                itemJson.put("entity_id", application.deviceEntityId)
                itemJson.put("entity_os", Statics.ANDROID_OS)
                // Defaults to JSON null, so an item without a user still sends a user_id key,
                // unlike a put with a Kotlin null.
                var user: Any = JSONObject.NULL
                val itemUser = item.user
                if (itemUser != null) {
                    user = UtilitiesHelper.getStringOrJSONObjectNULL(itemUser.userID)
                }

                itemJson.put("user_id", user)
                // deletedAt is sent as the item's timestamp; createReadBody sends readAt in the
                // same place.
                itemJson.put("timestamp", item.deletedAt)

                array.put(itemJson)

            }

            // PushRequestManager's delete handler reads its reply under the same "deleted" key.
            body.put("deleted", array)

        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Logger.internal().e(TAG, "Object: $body")


        return body
    }

    /**
     * Same layout as createDeleteBody, differing only in readAt and the "read" key.
     */
    fun createReadBody(application: Application, items: List<InboxItem>): JSONObject {

        val body = JSONObject()
        try {
            val array = JSONArray()

            for (item in items) {
                val itemJson = JSONObject()
                itemJson.put("campaign_id", item.campaignID)
                itemJson.put("category", item.category)
                itemJson.put("entity_id", application.deviceEntityId)
                itemJson.put("entity_os", Statics.ANDROID_OS)
                var user: Any = JSONObject.NULL
                val itemUser = item.user
                if (itemUser != null) {
                    user = UtilitiesHelper.getStringOrJSONObjectNULL(itemUser.userID)
                }

                itemJson.put("user_id", user)
                itemJson.put("timestamp", item.readAt)

                array.put(itemJson)


            }

            body.put("read", array)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Logger.internal().e(TAG, "Object: $body")

        return body
    }

}
