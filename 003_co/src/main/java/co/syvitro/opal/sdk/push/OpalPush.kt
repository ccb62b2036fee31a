/*
 * Public entry point for the push module, holding setup, enable and disable switches, message and
 * intent helpers, and the delivery of configuration push data. init writes the sender id and start
 * mode into the shared PushKit.instance and must succeed before the other calls have a kit to act
 * on. enablePushMessaging, disablePushMessaging and isRegisteredForPushMessaging all read that
 * same kit. emitData hands each configuration push to three outlets in turn: a hot flow, a state
 * flow holding the latest value, and a broadcast limited to the app's own package.
 */
package co.syvitro.opal.sdk.push

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.Keep

import co.syvitro.opal.sdk.InitializationMode
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.notification.isOpalNotification
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import co.syvitro.opal.sdk.util.Extensions
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper

import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@Suppress("unused")
object OpalPush {

    @Keep
    internal val PUSH_EXTRA_DATA = "OP_PUSH_EXTRA_DATA"

    /**
     * Starts as null until the first emitData call, then always holds the most recent
     * configuration map for late collectors.
     */
    private val _stateFlow = MutableStateFlow<HashMap<String, String>?>(null)
    /**
     * With the default settings there is no replay or buffer, so emit waits until current
     * collectors take the value and drops it when there are none.
     */
    private val _flow = MutableSharedFlow<HashMap<String, String>>()

    @Keep
    val configPushDataStateFlow = _stateFlow as StateFlow<HashMap<String, String>?>

    @Keep
    val configPushDataFlow = _flow as SharedFlow<HashMap<String, String>>

    /**
     * Action for configuration push data broadcast.
     */
    @Keep
    const val ACTION_CONFIGURATION_PUSH_RECEIVED = "co.syvitro.opal.sdk.push.CONFIGURATION_PUSH_RECEIVED"

    /**
     * Creates the Opal Push Module instance
     *
     * @param FCMSenderId Firebase sender id
     */
    @Keep
    @JvmStatic
    @JvmOverloads
    fun init(
        FCMSenderId: String,
        initialMode: InitializationMode = InitializationMode.ON
    ): TBOpalKit? {
        // Finding the GCM helper class means an incompatible module is bundled, so the
        // RuntimeException escapes init; the normal path is the ClassNotFoundException, which is
        // swallowed.
        try {
            Class.forName("co.syvitro.opal.sdk.push.util.helper.GCMHelper")
            // The GCM based push kit must not be bundled together with this one
            throw RuntimeException("opal-push-FCM kit is not compatible with opal-push kit." +
                    " Please migrate to FCM and remove opal-push module from your app dependencies.")
        } catch (exception: ClassNotFoundException) {
            // no-ops
        }
        // Outside the main process, or before Opal.ctx is set, nothing is configured and null is
        // returned.
        val ctx = Opal.ctx
        if (ctx != null && Extensions.isInMainProcess(ctx)) {
            // An empty sender id fails with NullPointerException instead of configuring the kit.
            if (UtilitiesHelper.isNotEmpty(FCMSenderId)) {
                PushKit.instance!!.senderId = FCMSenderId
                PushKit.instance!!.initializationMode = initialMode

                return PushKit.instance!!
            } else {
                throw NullPointerException("senderId is null")
            }
        }
        return null
    }

    /**
     * Enables push messaging, if the push kit is set up.
     */
    @Keep
    @JvmStatic
    fun enablePushMessaging() {
        // Does nothing when no PushKit instance exists.
        PushKit.instance?.enablePushMessaging()
    }

    /**
     * The method which can be used to disable your app from receiving notification.
     */
    @Keep
    @JvmStatic
    fun disablePushMessaging() {
        PushKit.instance?.disablePushMessaging()
    }

    /**
     * Sets whether the app is opened when a rich push campaign is dismissed.
     *
     * @param shouldOpenApp whether to open the app
     */
    @Keep
    @JvmStatic
    fun openAppOnCampaignDismiss(shouldOpenApp: Boolean) {
        OpalRichPushMessageActivity.openApp = shouldOpenApp
    }

    @Keep
    @JvmStatic
    fun isOpalNotification(remoteMessage: RemoteMessage?): Boolean {
        // A null message counts as not an Opal notification.
        return remoteMessage?.isOpalNotification() ?: false
    }

    @Keep
    @JvmStatic
    fun getPushExtraData(intent: Intent?): String? {
        return if (null != intent && intent.hasExtra(PUSH_EXTRA_DATA)) {
            intent.getStringExtra(PUSH_EXTRA_DATA)
        } else null
    }

    @Keep
    @JvmStatic
    fun isRegisteredForPushMessaging(callback: PushMessagingStatusCallback?) {
        // The check runs on the SDK executor off the caller's thread, and the answer is true only
        // if the kit is available and the current application's push gateway reports registration.
        TBOpalExecutor.submit(TBOpalRunnable("OpalPush", "isRegisteredForPushMessaging") {
            val isPushMessagingAvailable = PushKit.instance!!.isAvailable
            val isPushRegistered = if (isPushMessagingAvailable) {
                try {
                    val pushGateway = TBOpalManager.getInstance().currentApplicationOrThrow.pushGateway
                    pushGateway?.isRegistered() ?: false
                } catch (e: TBOpalException) {
                    // A missing current application reads as not registered rather than failing
                    // the callback.
                    false
                }
            } else false

            Log.d("OpalPush", "isRegisteredForPushMessaging: $isPushRegistered")

            // The callback is posted to the main looper, so callers may touch UI in it.
            Handler(Looper.getMainLooper()).post {
                callback?.onStatusUpdate(isPushRegistered)
            }
        })
    }

    suspend fun emitData(data: HashMap<String, String>) {
        try {
            // If the context is null this throws before anything is emitted, and the catch below
            // only logs it.
            val ctx = Opal.ctx!!

            _flow.emit(data)
            _stateFlow.value = data

            // Broadcast configuration push
            val intent = Intent(ACTION_CONFIGURATION_PUSH_RECEIVED).apply {
                // Setting the package keeps the broadcast inside this app.
                setPackage(ctx.packageName)
                putExtra(CONFIGURATION_PUSH_DATA_KEY, data)
            }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Logger.internal().e("OpalPush", "emitData: " + e.message)
        }
    }

    // Extra key under which the configuration push data is broadcast
    @Keep
    const val CONFIGURATION_PUSH_DATA_KEY = "op_data"
}
