package co.syvitro.opal.sdk.push.util.helper

import androidx.annotation.Keep
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.push.io.PushRequestManager
import co.syvitro.opal.sdk.util.helper.Logger

/**
 * Sends a push gateway's state to Opal through PushRequestManager.
 */
@Keep
class FcmPushHelper {

    @Keep
    companion object {
        private val TAG = FcmPushHelper::class.java.simpleName

        /**
         * Sends the gateway as it stands now: enabled while it should receive push messages
         * (user preference and notifications on), otherwise disabled.
         */
        @JvmStatic
        fun forceUpdatePushMessagingRegistration(pushGateway: PushGateway) {
            Logger.internal().d(TAG, "forceUpdatePushMessagingRegistration")
            // Both branches report, so the server hears the current state even when nothing
            // changed since the last report.
            if (pushGateway.shouldReceivePushMessages()) {
                enablePushMessaging(pushGateway)
            } else {
                disablePushMessaging(pushGateway)
            }
        }

        @JvmStatic
        fun enablePushMessaging(pushGateway: PushGateway) {
            // Both calls only hand over to PushRequestManager; the request and its answer are
            // handled there.
            PushRequestManager.getInstance().enablePushMessaging(pushGateway)
        }

        @JvmStatic
        fun disablePushMessaging(pushGateway: PushGateway) {
            PushRequestManager.getInstance().disablePushMessaging(pushGateway)
        }
    }
}
