package co.syvitro.opal.sdk.push.analytics

import androidx.annotation.Keep

/**
 * Gives access to the shared push analytics instance.
 */
@Keep
class PushAnalyticsManager {

    @Keep
    companion object {
        /** TAG for logging **/
        internal val TAG
            get() = app.notify.PushAnalyticsManager.TAG

        /**
         * Creates the shared app.notify.PushAnalyticsManager on first access and returns that same
         * object on every later call.
         */
        val instance: app.notify.PushAnalyticsManager
            get() {
                if (app.notify.PushAnalyticsManager.instance == null) {
                    app.notify.PushAnalyticsManager.instance = app.notify.PushAnalyticsManager()
                }
                return app.notify.PushAnalyticsManager.instance!!
            }
    }

}
