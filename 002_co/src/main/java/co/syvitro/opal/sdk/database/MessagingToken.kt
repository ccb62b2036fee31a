package co.syvitro.opal.sdk.database

import androidx.annotation.Keep

import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

class MessagingToken : TBOpalDatabaseObject {

    //
    // Constructors
    //
    constructor() : super("MessagingToken")

    //
    // Properties
    //
    override fun getType(): Int = MODEL_MESSAGING_TOKEN


    var token: String? = null
        get() {
            field = contentValues.getAsString("token")
            return field
        }
        set(value) {
            // Writes, resets the server status and saves only when the value differs from the stored
            // one, so setting the same token again causes no database write.
            if (contentValues.getAsString("token") != value) {
                field = value
                contentValues.put("token", value)

                // mark as pending for the server
                setStatusFalse()
                // Save when token is updated
                this.save()
            }
        }

    /**
     * A token is requested again when none is stored, when no device record exists, or when the
     * app build or OS version differs from the one recorded on the device.
     */
    fun shouldRequestFCMToken(): Boolean {
        val currentDevice = TBOpalManager.getInstance().currentApplication.device
        if (UtilitiesHelper.isEmpty(token)) {
            return true
        }

        if (currentDevice == null || currentDevice.appBuild != DeviceHelper.getApplicationBuild()) {
            return true
        }

        if (currentDevice.osVersion != DeviceHelper.getOperatingSystemVersion()) {
            return true
        }

        return false
    }

    @Keep
    companion object {
        //
        // Variables
        //
        private val TAG = "MessagingToken"
        // cached instance
        private var instance: MessagingToken? = null

        private fun createMessagingToken(application: Application?): MessagingToken {
            Logger.internal().d(TAG, "createMessagingToken")

            // create object, set defaults
            val messagingToken = MessagingToken()
            messagingToken.setServerStatus()
            val pushGateway: PushGateway? = application?.pushGateway

            val registrationID = pushGateway?.registrationID
            // Copies only a non-blank registration id from the push gateway.
            if (pushGateway != null && registrationID != null && !registrationID.isBlank()) {
                messagingToken.token = pushGateway.registrationID
            }

            // save new object
            beginTransaction()
            // Saved first so it has an id before the application links to it.
            messagingToken.save(false)

            // Link MessagingToken to Application
            application?.messagingToken = messagingToken
            application?.save(false)


            // Clear the registrationID on the push gateway now that it is stored in the token
            pushGateway?.registrationID = ""
            pushGateway?.save()

            endTransaction()

            return messagingToken
        }

        //
        // Methods
        //

        fun getOrCreateMessagingToken(): MessagingToken {
            Logger.internal().d(TAG, "getOrCreateMessagingToken")
            // exist in cache? return it
            if (instance != null) {
                Logger.internal().d(TAG, "returning cached instance")
                return instance!!
            }

            // app? return or create token
            var messagingToken: MessagingToken?
            val application: Application? = Application.getCurrentApplication()
            messagingToken = application?.messagingToken
            if (messagingToken != null) {
                // return token for this app
                Logger.internal().d(TAG, "MessagingToken found in DB")
            } else {
                // create a new token for this app
                messagingToken = createMessagingToken(application)
            }

            // set cached instance
            instance = messagingToken

            return messagingToken
        }

        fun getMessagingTokenWithId(id: Long): MessagingToken? {
            val instanceId = instance?.id

            // exist in cache? return it
            if (instance != null && instanceId != null && instanceId == id) {
                return instance
            } else {
                instance = selectSingle(MessagingToken::class.java, "MessagingToken", "Id = ?", arrayOf(id.toString()), null) as MessagingToken?
            }

            return instance
        }

        val pending: MessagingToken? get() {
            val currentApplication = TBOpalManager.getInstance().currentApplication
            val messagingToken = currentApplication.messagingToken

            if (messagingToken != null) {
                val serverStatus = messagingToken.serverStatus
                // Only a token still marked as not yet sent is returned as pending.
                if (serverStatus!!.isFalse) {
                    return messagingToken
                }
            }
            return null
        }
    }
}
