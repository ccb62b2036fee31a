/*
 * Builds the JSON bodies for the SDK's outgoing calls, with one overload for each payload: device
 * details, user, preference tags, a batch of events and a push token. The user, preferences and
 * token bodies take entity_id from the current application's deviceEntityId. The device body uses
 * the device's own entityID, and each event uses its own deviceEntityId. A JSONException is caught
 * and printed, so callers always get an object, though it may be only partly filled. Every
 * overload logs the finished body through the internal logger before returning it.
 */
package co.syvitro.opal.sdk.io

import co.syvitro.opal.sdk.database.Device
import co.syvitro.opal.sdk.database.Event
import co.syvitro.opal.sdk.database.Preferences
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper.currentTimeSeconds
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper.getStringOrJSONObjectNULL

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TBOpalJsonObjectRequestBodyFactory {
    const val TAG = "TBOpalJsonObjectRequestBodyFactory"

    @JvmStatic
    fun getJSONObjectRequestBody(device: Device): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("entity_id", device.entityID)
            // Built at call time in seconds, not taken from the device record.
            obj.put("timestamp", currentTimeSeconds())
            obj.put("imei", getStringOrJSONObjectNULL(device.imei))
            obj.put("device_type", getStringOrJSONObjectNULL(device.deviceType))
            obj.put("device_manufacturer", getStringOrJSONObjectNULL(device.deviceManufacturer))
            obj.put("device_model", getStringOrJSONObjectNULL(device.deviceModel))
            obj.put("screen_width", device.screenWidth)
            obj.put("screen_height", device.screenHeight)
            // Screen density is rounded to two decimal places before sending.
            obj.put("screen_density", UtilitiesHelper.round(device.screenDensity, 2))
            obj.put("network_operator", getStringOrJSONObjectNULL(device.networkOperator))
            obj.put("country_code", getStringOrJSONObjectNULL(device.countryCode))
            obj.put("android_id", getStringOrJSONObjectNULL(device.androidID))
            obj.put("advertising_id", getStringOrJSONObjectNULL(device.advertisingID))
            obj.put("os_version", device.osVersion)
            obj.put("language", getStringOrJSONObjectNULL(device.language))
            obj.put("region", getStringOrJSONObjectNULL(device.region))
            obj.put("utcoffset", device.utcOffset)
            obj.put("os_api_level", device.operatingSystemAPILevel)
            obj.put("is_rooted", device.isRooted)
            obj.put("app_package", device.appPackage)
            obj.put("app_version", device.appVersion)
            obj.put("app_build", device.appBuild)
            obj.put("sdk_version", device.sdkVersion)

            // other entity ids
            val oldDevices = ArrayList<Device?>(Device.oldDevices)
            // Lists the entity IDs of earlier devices from a copy of Device.oldDevices. If there
            // are none, other_entity_ids is sent as an empty array.
            val entityIds = JSONArray()
            for (old in oldDevices) {
                entityIds.put(old!!.entityID)
            }
            obj.put("other_entity_ids", entityIds)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.internal().e(TAG, "Object: $obj")
        return obj
    }

    @JvmStatic
    fun getJSONObjectRequestBody(user: User): JSONObject {
        val userObj = JSONObject()
        try {
            // The entity ID comes from the current application, not from the user object; only
            // user_id comes from the argument.
            userObj.put("entity_id", TBOpalManager.getInstance().currentApplication.deviceEntityId)
            userObj.put("entity_os", Statics.ANDROID_OS)
            userObj.put("user_id", user.userID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.internal().e(TAG, "Object: $userObj")
        return userObj
    }

    @JvmStatic
    fun getJSONObjectRequestBody(preferences: Preferences): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("entity_id", TBOpalManager.getInstance().currentApplication.deviceEntityId)
            // If the tags cannot be turned into a JSONArray, the exception is caught and the body
            // carries only entity_id.
            obj.put("tags", JSONArray(preferences.tags))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.internal().e(TAG, "Object: $obj")
        return obj
    }

    @JvmStatic
    fun getJSONObjectRequestBody(events: ArrayList<out Event?>?): JSONObject {
        val eventsObj = JSONObject()
        try {
            val eventsJSON = JSONArray()
            // A null list still produces {"events": []}.
            if (events != null) {
                for (event in events) {
                    val eventJSON = JSONObject()
                    eventJSON.put("action", event!!.action)
                    eventJSON.put("user_id", getStringOrJSONObjectNULL(event.user))
                    eventJSON.put("entity_id", event.deviceEntityId)
                    eventJSON.put("campaign_id", event.campaignID)
                    eventJSON.put("entity_os", Statics.ANDROID_OS)
                    // Stored milliseconds are sent as fractional seconds; for example, 1500
                    // becomes 1.5.
                    eventJSON.put("timestamp", event.timestamp / 1000.0)
                    eventJSON.put("utcoffset", event.utcoffset)
                    // The extra data becomes a nested object, and a null extra becomes {}. A
                    // JSONException anywhere in this loop jumps to the catch before events is
                    // added, so the whole body is then {}.
                    eventJSON.put("extra",
                            if (event.extra != null) JSONObject(event.extra) else JSONObject())
                    eventJSON.put("category", event.category)
                    eventJSON.put("type", event.eventType)
                    eventJSON.put("session_id", event.sessionId)
                    // The sequence number, together with session_id, places the event within its
                    // session.
                    eventJSON.put("sequence", event.sessionSequenceNumber)
                    eventJSON.put("event_id", event.eventId)
                    eventsJSON.put(eventJSON)
                }
            }
            eventsObj.put("events", eventsJSON)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.internal().e(TAG, "Object: $eventsObj")
        return eventsObj
    }

    @JvmStatic
    fun getJSONObjectRequestBody(token: String): JSONObject {
        val tokenObj = JSONObject()
        try {
            // The push token is sent under push_id, tied to this device's entity ID.
            tokenObj.put("entity_id", TBOpalManager.getInstance().currentApplication.deviceEntityId)
            tokenObj.put("push_id", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Logger.internal().e(TAG, "Object: $tokenObj")
        return tokenObj
    }
}
