/*
 * Persists one push registration record per application, combining the user's opt-in, the device's
 * notification setting, app and OS versions, sender and registration IDs, and a server status.
 * getOrCreatePushGateway finds the row by applicationID or creates one, and makes sure the
 * application points at it. The derived checks read userPreference and the status: registration is
 * wanted while the status is FALSE, and the gateway counts as registered when it is OK. The
 * companion's pending property hands the current application's gateway to the caller only while
 * its status is FALSE.
 */
package co.syvitro.opal.sdk.database

import androidx.annotation.Keep
import co.syvitro.opal.sdk.InitializationMode
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.OPCoreNotificationHelper
import co.syvitro.opal.sdk.util.helper.areNotificationsEnabled

class PushGateway : TBOpalDatabaseObject {

    constructor(): super("PushGateway")

    private constructor(senderID: String, applicationID: Long, initializationMode: InitializationMode): super("PushGateway") {
        this.senderID = senderID
        this.appBuild = DeviceHelper.getApplicationBuild()
        this.osVersion = DeviceHelper.getOperatingSystemVersion()
        val context = Opal.ctx
        // With no context the device is recorded as not allowing notifications.
        this.deviceStatus = context != null && context.areNotificationsEnabled()
        this.userPreference = when (initializationMode) {
            InitializationMode.ON -> true
            InitializationMode.OFF -> false
        }
        this.applicationID = applicationID
        this.setServerStatus()
        this.save()
    }

    override fun getType(): Int {
        return MODEL_TYPE_PUSH_GATEWAY
    }

    //<editor-fold desc="objectProperties">
    var registrationID: String?
        get() = if (this.contains("registrationID")) {
            this.contentValues.getAsString("registrationID")
        } else {
            null
        }
        set(value) {
            // Blank or whitespace-only IDs are stored as SQL NULL, so "  " reads back as null, not
            // as an empty string.
            if (value == null || value.isBlank()) {
                this.contentValues.putNull("registrationID")
            } else {
                this.contentValues.put("registrationID", value)
            }
        }
    /**
     * Backed by the "gcmSenderID" column.
     */
    var senderID: String?
        get() = contentValues.getAsString("gcmSenderID")
        set(senderID) {
            contentValues.put("gcmSenderID", senderID)
        }
    /**
     * The getter throws if the column was never set.
     */
    var appBuild: Long
        get() = contentValues.getAsLong("appBuild")!!
        set(appBuild) {
            contentValues.put("appBuild", appBuild)
        }
    var applicationID: Long
        get() = contentValues.getAsLong("applicationID")!!
        set(applicationID) {
            contentValues.put("applicationID", applicationID)
        }
    var osVersion: String
        get() = contentValues.getAsString("osVersion")
        set(osVersion) {
            contentValues.put("osVersion", osVersion)
        }
    /**
     * Stored as 1 or 0. A missing value reads as false, so an unset row is treated as opted out.
     */
    var userPreference: Boolean
        get() {
            val pref = contentValues.getAsInteger("shouldReceivePushMessages")
            return if (pref != null) {
                pref == 1
            } else {
                false
            }
        }
        set(userPreference) {
            contentValues.put("shouldReceivePushMessages", if (userPreference) 1 else 0)
        }
    var deviceStatus: Boolean
        get() {
            val pref = contentValues.getAsInteger("deviceStatus")
            return if (pref != null) {
                pref == 1
            } else {
                false
            }
        }
        set(deviceStatus) {
            contentValues.put("deviceStatus", if (deviceStatus) 1 else 0)
        }
    /**
     * True only while opted in, the status is FALSE (-1), a context exists and notifications are
     * enabled. An opted-in gateway whose status is OK (1) returns false.
     */
    val shouldRegisterForPushMessagingInOpal: Boolean
        get() {
            val serverStatus = this.serverStatus
            val context = Opal.ctx
            return this.userPreference
                && serverStatus != null
                && serverStatus.status == ServerStatus.SERVER_STATUS_FALSE
                && context != null
                && context.areNotificationsEnabled()
        }
    /**
     * Unlike shouldRegisterForPushMessagingInOpal this ignores server status. The notification
     * check uses the given channel, which defaults to the helper's channel ID.
     */
    fun shouldReceivePushMessages(channelId: String? = OPCoreNotificationHelper.channelId): Boolean {
        val context = Opal.ctx
        return this.userPreference
            && context != null
            && context.areNotificationsEnabled(channelId)
    }

    fun isRegistered(): Boolean {
        val serverStatus = this.serverStatus
        return this.userPreference && serverStatus != null && serverStatus.isOK
    }
    //</editor-fold>

    @Keep
    companion object {

        //region static properties
        private val TAG = PushGateway::class.java.simpleName
        //endregion

        //region public methods
        fun getOrCreatePushGateway(application: Application, senderId: String, initializationMode: InitializationMode): PushGateway {
            Logger.internal().d(TAG, "getOrCreatePushGateway")
            var pushGateway = getPushGateway(application)

            return if (pushGateway == null) {
                pushGateway = PushGateway(senderId, application.id!!, initializationMode)
                application.pushGateway = pushGateway
                application.save()
                pushGateway
            } else if (application.pushGatewayId == null) {
                application.pushGateway = pushGateway
                application.save()
                pushGateway
            } else {
                pushGateway
            }
        }

        fun getPushGatewayWithId(id: Long): PushGateway? {
            return TBOpalBaseDatabaseObject.selectSingle(PushGateway::class.java, "PushGateway", "Id = ?", arrayOf(id.toString()), null) as PushGateway?
        }

        fun getPushGateway(application: Application): PushGateway? {
            Logger.internal().d(TAG, "getPushGateway")
            return TBOpalBaseDatabaseObject.selectSingle(PushGateway::class.java, "PushGateway", "applicationID = ?", arrayOf(application.id!!.toString()), null) as PushGateway?
        }

        val pending: PushGateway? get() {
            var pg: PushGateway? = null
            try {
                // An application without an id, or any other failure here, is logged and ends in
                // null.
                val gateway = TBOpalBaseDatabaseObject.selectSingle(PushGateway::class.java, "PushGateway", "applicationID = ?", arrayOf(TBOpalManager.getInstance().currentApplication.id!!.toString()), null, true) as PushGateway?
                pg = gateway
                val status = gateway?.serverStatus
                if (pg != null && status != null && status.status == ServerStatus.SERVER_STATUS_FALSE) {
                    Logger.internal().d(TAG, "Found pending pushGateway with ID " + pg.id)
                } else {
                    Logger.internal().e(TAG, "No pending pushGateway found")
                    // A gateway that exists but is not FALSE is not returned.
                    pg = null
                }
            } catch (e: Exception) {
                Logger.internal().e(TAG,e)
            }

            return pg
        }

        //endregion
    }
}
