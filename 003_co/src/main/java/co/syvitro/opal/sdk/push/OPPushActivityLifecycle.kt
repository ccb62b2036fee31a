package co.syvitro.opal.sdk.push

import androidx.annotation.Keep
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalLifecycleObj
import co.syvitro.opal.sdk.util.helper.Logger

/**
 * Class that handles the Activity OnResume Event to update Notification status.
 */
internal class OPPushActivityLifecycle
/**
 * Private constructor to prevent creating additional instances of OPPushActivityLifecycle
 */
private constructor() : TBOpalActivityLifecycleInterface {

    override fun onActivityStarted(opLifecycle: TBOpalLifecycleObj) {}

    override fun onActivityStopped(opLifecycle: TBOpalLifecycleObj) {}

    /**
     * Function that handles the Activity Resume Event.
     */
    override fun onActivityResumed(opLifecycle: TBOpalLifecycleObj) {
        // try to sync if the users have disabled and enabled back in settings
        Logger.internal().d(TAG, "onActivityResumed")
        // Reading instance creates the kit if it does not exist yet, so the null check never
        // fails.
        val pushKit = PushKit.instance
        if (pushKit != null && pushKit.isAvailable) {
            PushKit.syncDeviceStatus()
        }
    }

    @Keep
    companion object {
        val TAG = OPPushActivityLifecycle::class.java.simpleName
        /**
         * Single instance created eagerly when the companion loads; the private constructor leaves
         * this as the only way to get one.
         */
        var instance: OPPushActivityLifecycle = OPPushActivityLifecycle()
    }
}
