package co.syvitro.opal.sdk.push.analytics

import androidx.annotation.Keep
import app.notify.PushCampaignLogger

/**
 * Gives access to the shared push analytics instance.
 */
@Keep
class PushAnalyticsManager {

    @Keep
    companion object {
        /** TAG for logging **/
        internal val TAG
            get() = PushCampaignLogger.TAG

        val instance: PushCampaignLogger
            get() {
                if (PushCampaignLogger.instance == null) {
                    PushCampaignLogger.instance = PushCampaignLogger()
                }
                return PushCampaignLogger.instance!!
            }
    }

}
