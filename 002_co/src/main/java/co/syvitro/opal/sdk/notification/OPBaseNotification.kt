/*
 * Checks an incoming Firebase message while constructing a notification, throwing an Exception at
 * the first failed check, so an object exists only for an accepted message. The init block checks,
 * in order: the push feature, the campaign id, this build's flag, the type code, the target user,
 * duplicates in memory and in the PushCampaign store, and, after logging a received event, the
 * gateway opt-in. The in-memory id list lives in the companion, so every instance shares it, and
 * it is only ever added to here.
 */
package co.syvitro.opal.sdk.notification

import ai.opal.sdk.BuildConfig
import androidx.annotation.Keep
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.PushCampaign
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.JsonNames

@Keep
data class OPBaseNotification(
    val remoteMessage: RemoteMessage
) {
    companion object {
        // Used to prevent multiple broadcasts of the same campaign
        private val campaignIds: ArrayList<String> = ArrayList()
    }

    lateinit var id: String
    lateinit var type: NotificationType
    lateinit var data: Map<String, String>
    var user: String? = null

    @JsonNames("+content_type")
    var contentType: Int? = null

    init {
        if (ConfigurationManager.getInstance().isFeatureEnabled(ConfigurationManager.FEATURE_PUSH).not()) {
            throw Exception("FEATURE_PUSH is not available")
        }
        if (remoteMessage.isOpalNotification().not()) {
            throw Exception("Not an OPAL notification")
        }

        // "+flags" is decoded as a JSON string array. A missing key becomes an empty list, which
        // then fails the flag check.
        val flags: List<String> = TBOpalKit.json.decodeFromString(
            remoteMessage.data["+flags"] ?: "[]"
        )
        if (flags.contains(BuildConfig.notificationFlags).not()) {
            throw Exception("Invalid flags")
        }

        val notificationType: String? = remoteMessage.data["+type"]
        if (notificationType.isNullOrEmpty()) {
            throw Exception("Missing type")
        }
        if (NotificationType.allowedTypes.contains(notificationType).not()) {
            throw Exception("Invalid type")
        }

        data = remoteMessage.data
        user = data["+user"]
        if (shouldReceivePushMessageForUser(user).not()) {
            throw Exception("Should not receive push message for user: $user")
        }

        // The "!!" holds here because isOpalNotification already required the "-" entry to be
        // non-empty.
        id = data["-"]!!

        if (campaignIds.contains(id)) {
            throw Exception("Notification Id already exists")
        }
        // The id is recorded before the database and opt-in checks, so a message rejected later
        // still blocks any resend with the same id.
        campaignIds.add(id)

        if (PushCampaign.campaignExists(id)) {
            throw Exception("Notification Id already exists is Database")
        }

        // This cannot throw, since allowedTypes already matched the code.
        this.type = NotificationType.fromValue(notificationType)

        // A non-numeric "+content_type" throws NumberFormatException out of the constructor.
        contentType = data["+content_type"]?.toInt()

        // In-app notifications with content type 1 are not logged as received
        if (type != NotificationType.IN_APP || contentType != 1) {
            // Log this request for analytics
            RequestManager.getInstance().logSystemPushCampaignEvent(
                PushStatics.EVENT_TYPE.ANALYTICS_PUSH_CAMPAIGN_RECEIVED,
                null,
                id,
                type
            )
        }

        // Only one-off and automated campaigns depend on the gateway opt-in. The received event is
        // already logged at this point either way.
        if (arrayOf(NotificationType.AUTOMATED, NotificationType.ONE_OFF).contains(type)) {
            if (shouldReceivePushMessages().not()) {
                throw Exception("Should not receive push messages")
            }
        }
    }

    /**
     * A missing push gateway counts as not opted in.
     */
    private fun shouldReceivePushMessages(): Boolean {
        return TBOpalManager.getInstance().currentApplication.pushGateway?.shouldReceivePushMessages()
            ?: false
    }

    /**
     * Checks whether a notification addressed to a user belongs to the active user.
     * @param user the user to be received in a notification
     * @return true if the message should be shown, else false
     */
    private fun shouldReceivePushMessageForUser(user: String?): Boolean {
        if (UtilitiesHelper.isEmpty(user)) {
            // No target user: the notification is accepted
            return true
        }
        // If reading the active user fails, the failure is logged and the message is rejected. An
        // active user with an empty id never matches.
        return try {
            val opalUser: User? = TBOpalManager.getInstance().activeUser
            !UtilitiesHelper.isEmpty(opalUser?.userID) &&
                opalUser?.userID == user
        } catch (exception: Exception) {
            Logger.internal().e("OPBaseNotification", "shouldReceivePushMessageForUser", exception)
            false
        }
    }
}
