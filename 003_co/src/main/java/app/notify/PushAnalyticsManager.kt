/*
 * Logs a single push-campaign usage event through RequestManager on the SDK executor, skipping it
 * when PushKit is unavailable.
 */
package app.notify

import co.syvitro.opal.sdk.database.Event
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.push.PushKit
import co.syvitro.opal.sdk.util.PushStatics
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import org.json.JSONObject

class PushAnalyticsManager {
    /**
     * Queues one Event built from the arguments with the default category and push-campaign usage
     * type; the call returns before the event is sent.
     */
    fun logCustomPushCampaign(
        action: String, extra: JSONObject,
        campaignID: String, type: NotificationType?
    ) {
        try {
            TBOpalExecutor.submit(
                TBOpalRunnable(
                    TAG, "logCustomPushCampaignEvent"
                ) {
                    // Availability is checked when the task runs, not when it is queued; an
                    // unavailable kit drops the event silently.
                    if (!PushKit.getInstance()!!.isAvailable) {
                        return@TBOpalRunnable
                    }

                    val events = ArrayList<Event>()
                    events.add(
                        Event(
                            action, extra, AnalyticsInterface.EVENT_CATEGORY_DEFAULT,
                            PushStatics.EVENT_TYPE_PUSH_CAMPAIGN_USAGE, campaignID, type
                        )
                    )
                    RequestManager.getInstance().logEventsInOpal(events)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        internal val TAG: String = PushAnalyticsManager::class.java.simpleName

        /**
         * Assigned by the push analytics facade when getInstance is first called.
         */
        @JvmField
        var instance: PushAnalyticsManager? = null

        /**
         * Returns the instance field of the push.analytics PushAnalyticsManager, not the instance
         * field declared above.
         */
        fun getInstance(): PushAnalyticsManager =
            co.syvitro.opal.sdk.push.analytics.PushAnalyticsManager.instance
    }
}
