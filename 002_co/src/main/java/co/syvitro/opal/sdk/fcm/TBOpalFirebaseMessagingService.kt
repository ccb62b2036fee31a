package co.syvitro.opal.sdk.fcm

import co.syvitro.opal.sdk.database.MessagingToken
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.InAppInterface
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.notification.OPBaseNotification
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TBOpalFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Initialize TBOpalManager
        TBOpalManager.init(applicationContext)
        // The work is handed to TBOpalExecutor, so this callback returns at once. TBOpalManager
        // must already be initialised because the queued task reads SDK state.
        TBOpalExecutor.submit(TBOpalRunnable("TBOpalFirebaseMessagingService", "onMessageReceived") { processNotification(remoteMessage) })
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // An empty token is dropped, so it never overwrites the stored token or reaches the
        // server.
        if (token.isNotEmpty()) {
            // Initialize TBOpalManager
            TBOpalManager.init(applicationContext)
            // The token is persisted and sent from the executor, not on the thread that delivered
            // the callback.
            TBOpalExecutor.submit(TBOpalRunnable("TBOpalFirebaseMessagingService", "onNewToken") {
                updateFcmToken(token)
            })
        }
    }

    companion object {

        /**
         * Processes push notification received.
         *
         * @param remoteMessage Remote message received.
         */
        fun processNotification(remoteMessage: RemoteMessage) {
            // handle notification
            try {
                // Any parsing failure here, or a failed kit cast below, is caught and logged, so a
                // bad payload cannot crash the service.
                val baseNotification = OPBaseNotification(remoteMessage)
                // handle supported types of notifications
                when (baseNotification.type) {
                    // A type not listed in this when is ignored without logging. If the named kit
                    // is not registered, getKitByName returns null and the notification is
                    // dropped.
                    NotificationType.ONE_OFF,
                    NotificationType.CONFIGURATION,
                    NotificationType.AUTOMATED -> TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH)?.let { kitInterface ->
                        // get kit interface instance
                        val pushInterface = kitInterface as PushInterface?
                        // handle supported type of notification
                        pushInterface?.handleNotification(baseNotification)
                    }
                    // Inbox messages go to the OPAL_IN_APP kit, while plain, multi and deeplink
                    // types go to OPAL_PUSH.
                    NotificationType.IN_APP -> TBOpalKit.getKitByName(TBOpalKit.KIT_IN_APP)?.let { kitInterface ->
                        // get kit interface instance
                        val inAppInterface = kitInterface as InAppInterface?
                        // handle supported type of notification
                        inAppInterface?.handleNotification(baseNotification)
                    }
                }
            } catch (t: Exception) {
                // The Logger call uses TAG, which differs from this class name, so search logs
                // under "NotificationHandler".
                Logger.internal().e(TAG, "handleNotification", t)
            }
        }

        /**
         * Updates the FCM token in Opal if it changed.
         *
         * @param token FCM token to be updated in Opal servers.
         */
        fun updateFcmToken(token: String) {
            // get access to FCM token
            val messagingToken = MessagingToken.getOrCreateMessagingToken()
            // Check if new token is different than the one previously saved
            if (messagingToken.token != token) {
                // update saved persisted token
                messagingToken.token = token
                // access to request manager
                val requestManager = RequestManager.getInstance()
                // update saved token string in Opal servers
                requestManager.updatePushTokenInOpal(messagingToken)
            }
        }

        /**
         * Log tag name
         */
        private const val TAG = "NotificationHandler"
    }
}
