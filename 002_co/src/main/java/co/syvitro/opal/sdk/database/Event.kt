package co.syvitro.opal.sdk.database

import androidx.annotation.Keep

import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.kit.iface.InAppInterface
import co.syvitro.opal.sdk.kit.iface.PlacesInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalSession
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.TBOpalConfig
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

import java.util.HashSet
import java.util.UUID
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

class Event : TBOpalDatabaseObject {

    // The message to send out
    var action: String
        get() = contentValues.getAsString("action")
        set(action) {
            contentValues.put("action", action)
        }

    // id for the user this event is performed by
    var user: String?
        get() = if (contentValues.containsKey("user")) {
            contentValues.getAsString("user")
        } else null
        set(user) {
            // empty values are ignored
            if (UtilitiesHelper.isNotEmpty(user)) {
                contentValues.put("user", user)
            }
        }

    // forign keys
    val device: Device
        get() = Device.getDeviceWithId(contentValues.getAsLong("device"))

    // if we use a custom mapped attribute, use it here
    var deviceEntityId: String?
        get() = if (contains("entityID")) {
            contentValues.getAsString("entityID")
        } else {
            device.entityID
        }
        set(entityId) = contentValues.put("entityID", entityId)

    // duration of the event
    var duration: Long
        get() = contentValues.getAsLong("duration")
        set(duration) = contentValues.put("duration", duration)

    // pass custom parameters to user specific events
    var extra: String?
        get() = contentValues.getAsString("extra")
        set(extra) = contentValues.put("extra", extra)

    // id of the campaign that was opened
    var campaignID: String
        get() = contentValues.getAsString("campaignID")
        set(id) = contentValues.put("campaignID", id)

    // creation time in ms
    var timestamp: Long
        get() = contentValues.getAsLong("timestamp")
        set(timestamp) = contentValues.put("timestamp", timestamp)

    // utc Offset
    var utcoffset: Long
        get() = contentValues.getAsLong("utcoffset")
        set(utcoffset) = contentValues.put("utcoffset", utcoffset)

    // session this event belongs to
    var sessionId: String
        get() = contentValues.getAsString("sessionId")
        set(sessionID) = contentValues.put("sessionId", sessionID)

    // sequence number of this event within a session
    var sessionSequenceNumber: Int
        get() = contentValues.getAsInteger("sequence")
        set(sequence) = contentValues.put("sequence", sequence)

    // name of the event category
    var category: String
        get() = contentValues.getAsString("category")
        set(category) = contentValues.put("category", category)

    // classification for the received event
    var eventType: String
        get() = contentValues.getAsString("type")
        set(type) = contentValues.put("type", type)

    // unique ID for this event
    var eventId: String
        get() = contentValues.getAsString("event_id")
        set(eventID) = contentValues.put("event_id", eventID)

    override fun getType(): Int = MODEL_TYPE_EVENT

    constructor() : super("Event")

    /**
     * @param action The message to send out
     * @param extra  JSONObject object with Key -
     * value pairs
     * @param category Name of the event category
     * @param type Classification for the received event
     * @param campaignID Id of the campaign that was opened
     * @param notificationType Describes the type of the received push notification
     */
    @Keep
    constructor(
            action: String,
            extra: JSONObject?,
            category: String,
            type: String,
            campaignID: String,
            notificationType: NotificationType?
    ) : this() {

        // The first save gives the row an id before the fields are filled; the final save at the
        // end stores the completed values.
        setServerStatus()
        save()

        val currentApplication = TBOpalManager.getInstance().currentApplication

        // Generic event information
        this.action = action
        this.user = currentApplication.activeUserUserId
        setDevice(currentApplication.deviceId)
        this.deviceEntityId = currentApplication.deviceEntityId
        this.campaignID = campaignID
        this.duration = 0

        // A null extra is replaced with an empty object, so device and capability fields are
        // always attached.
        val extraObj = extra ?: JSONObject()

        // app_version
        extraObj.put("app_version", this.device.appVersion)
        // os_version
        extraObj.put("os_version", this.device.osVersion)

        // Push capabilities
        extraObj.put("push_status", if (currentApplication.pushGateway?.shouldReceivePushMessages() == true) 1 else 0)

        // Check if places kit is active
        val placesKit = TBOpalKit.getKitByName(TBOpalKit.KIT_PLACES) as PlacesInterface?
        extraObj.put("location_status", if (placesKit != null && placesKit.isEnabled) 1 else 0)

        // Add in app capability
        val inAppKit = TBOpalKit.getKitByName(TBOpalKit.KIT_IN_APP) as InAppInterface?
        extraObj.put("inapp_status", if (inAppKit != null && inAppKit.isEnabled) 1 else 0)

        // Add notification type if available
        if (notificationType != null) {
            // Stored as an integer so the value is numeric in the serialised extras.
            extraObj.put("campaign_subtype", notificationType.value.toInt())
        }

        // Create a session unless the action is excluded
        if (!NO_SESSION_EVENTS.contains(action)) {
            TBOpalSession.generateSession()
        }

        // Read after the optional generateSession call so the event carries the session that call
        // may have just opened.
        this.sessionId = TBOpalSession.sessionID
        // Stays 0 unless the analytics kit is available and a real session exists.
        this.sessionSequenceNumber = 0

        // Only if the Analytics Kit is available
        if (analyticsKit?.isAvailable == true) {
            // A failure while adding campaign ids leaves the other extras intact.
            try {
                extraObj.put("campaign_ids", JSONArray(analyticsKit!!.campaignIds))
            } catch (e: Exception) {
                // campaign ids are optional
            }

            // If a session exists track the sequence number
            if (sessionId != TBOpalSession.DEFAULT_SESSION_ID) {
                this.sessionSequenceNumber = analyticsKit!!.sequence
            }
        }

        try {
            //Add SDK Version when it is available
            extraObj.put("sv", sdkVersion)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Then add the extras back to the event
        this.extra = extraObj.toString()

        // time we created this entry
        this.timestamp = System.currentTimeMillis()
        this.utcoffset = DeviceHelper.getUtcOffset()
        this.category = category

        this.eventType = type
        this.eventId = UUID.randomUUID().toString()

        save()
    }

    fun setDevice(deviceId: Long?) {
        contentValues.put("device", deviceId)
    }

    fun setDevice(device: Device) {
        contentValues.put("device", device.id)
    }

    @Keep
    companion object {

        private val TAG = "Event"

        /**
         * Captures major, minor and patch numbers, an optional letter suffix after a dash, and an
         * optional trailing number.
         */
        private val sdkVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)-?([a-zA-Z_]+)?(\\d+)?")// Pattern for the sdk version

        // Events to exlude from creating a new session
        private val NO_SESSION_EVENTS = HashSet<String>()

        init {
            NO_SESSION_EVENTS.add(PushStatics.ANALYTICS_PUSH_CAMPAIGN_RECEIVED)
            NO_SESSION_EVENTS.add("+LOGIN")
        }

        /**
         * Computed once when the companion is initialised and reused by every event.
         */
        private var sdkVersion: Double = getSDKVersion()

        /**
         * Resolved once; null when the analytics kit is not registered at that time.
         */
        internal var analyticsKit: AnalyticsInterface? = TBOpalKit.getKitByName(TBOpalKit.KIT_ANALYTICS) as AnalyticsInterface?

        /**
         * Encodes the sdk version as a number: major * 10^8 + minor * 10^6 + patch * 10^4
         * plus the trailing number of a suffix.
         * Versions without suffix get 1000 added; suffixes other than betaN make the number negative.
         *
         * @return The encoded sdk version, 0 if it can't be parsed
         */
        private fun getSDKVersion(): Double {
            try {
                val version = TBOpalConfig.VERSION_NAME
                if (version.isBlank()) {
                    return 0.0
                }
                val isBeta = Regex("\\bbeta\\d+\\b", RegexOption.IGNORE_CASE).containsMatchIn(version)
                // The limit of 2 keeps any further dashes inside the suffix part.
                val parts = version.split("-", limit = 2)
                // A non-numeric component throws here and the catch below returns 0.0.
                val numbers = parts[0].split(".").map { it.toLong() }
                val major = numbers.getOrElse(0) { 0L }
                val minor = numbers.getOrElse(1) { 0L }
                val patch = numbers.getOrElse(2) { 0L }
                val isRelease = parts.getOrNull(1) == null
                // Only digits at the very end of the suffix count; a suffix without them adds 0.
                val suffixNumber = parts.getOrNull(1)?.let { Regex("\\d+$").find(it)?.value?.toLongOrNull() } ?: 0L
                // For "4.0.1" this gives 4 * 100000000 + 0 + 1 * 10000 + 0 = 400010000, then
                // 400011000 after the release bonus below.
                var number = major * 100000000 + minor * 1000000 + patch * 10000 + suffixNumber
                // A release without a suffix gets 1000 added, so it sorts above any of its own
                // suffixed builds whose trailing number stays under 1000.
                if (isRelease) {
                    number += 1000
                }
                // Suffixes other than betaN make the value negative, which places those builds
                // below every release and beta.
                val sign = if (isRelease || isBeta) 1 else -1
                return (number * sign).toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                return 0.0
            }
        }

        val pendingEvents: List<Event>? get() {
            val currentApplication = TBOpalManager.getInstance().currentApplication

            // Without a device id the query would have nothing to filter on, so null is returned.
            if (currentApplication.deviceId != null) {
                val query: String =
                        "SELECT Event .* FROM Event LEFT JOIN ServerStatus ON Event.serverStatus = ServerStatus.Id WHERE device = " +
                                currentApplication.deviceId +
                                " AND ServerStatus.status = -1;"
                // Returns only events of the current device whose server status is -1; null when
                // the application has no device id yet.
                return rawQuery(Event::class.java, query) as ArrayList<Event>?
            }
            return null
        }

        fun emptyTable() {
            emptyTable("Event")
        }
    }
}
