package co.syvitro.opal.sdk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.helper.Logger

/**
 * Receives BOOT_COMPLETED, QUICKBOOT_POWERON and MY_PACKAGE_REPLACED (see the manifest) and brings
 * the SDK back from its stored options, which initialises the kits and schedules their jobs again.
 */
@Keep
class TBOpalReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.internal().d(TAG, "onReceive ${intent?.action}")
        // The same init the provider calls at process start; the application context is preferred
        // because a receiver's context is only valid during onReceive.
        TBOpalManager.init(context.applicationContext ?: context)
    }

    @Keep
    companion object {
        private const val TAG = "TBOpalReceiver"
    }
}
