/*
 * Trampoline activity for notification intents. onCreate and onNewIntent both pass the intent to
 * handleIntent, which queues the action on TBOpalExecutor and finishes the activity at once. The
 * queued work runs ActionHandler only for the campaign-opened action and then clears the
 * activity's intent.
 */
package co.syvitro.opal.sdk.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import app.notify.ActionHandler

class TBOpalNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.internal().d(TAG, "onCreate")
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.internal().d(TAG, "onNewIntent")
        handleIntent(intent)
    }

    /**
     * finish runs whether or not the intent is null, so the activity never stays on screen. The
     * queued work may run after finish, and it takes its context from applicationContext.
     */
    internal fun handleIntent(intent: Intent?) {
        intent?.let { localIntent ->
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "handleIntent", {
                handleIntentAction(localIntent, this@TBOpalNotificationActivity)
            }))
        }
        finish()

    }

    @Keep
    companion object {
        val TAG = TBOpalNotificationActivity::class.java.simpleName

        /**
         * A null or empty action skips handling, and any action other than campaign-opened is only
         * logged. In every case the activity's intent is set to null afterwards.
         */
        @JvmStatic
        private fun handleIntentAction(intent: Intent, activity: TBOpalNotificationActivity) {
            val fullAction = intent.action
            if (!UtilitiesHelper.isEmpty(fullAction)) {
                Logger.internal().d(TAG, fullAction!!)
                if (fullAction == PushStatics.ACTION_CAMPAIGN_OPENED) {
                    ActionHandler(activity.applicationContext, intent).processAction()
                }
            }
            activity.setIntent(null)
        }

    }
}
