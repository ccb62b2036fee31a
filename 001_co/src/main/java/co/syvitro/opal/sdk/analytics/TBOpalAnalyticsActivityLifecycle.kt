/*
 * Turns activity lifecycle callbacks into app open and close analytics events. When a started
 * activity marks the app as opened, it logs "+APP_OPENED" and asks the push kit, if registered, to
 * fetch its inbox. When a stopped activity marks the app as closed, it logs "+APP_CLOSED". Both
 * paths run only while AnalyticsKit is available and go through logAppEvent, so the events are
 * sent on the executor. Resumed callbacks are ignored.
 */
package co.syvitro.opal.sdk.analytics

import androidx.annotation.Keep
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.kit.iface.PushInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalLifecycleObj
import co.syvitro.opal.sdk.util.helper.Logger

/**
 *	The Analytics life-cycle object.
 *	Checks for when the app is opened/closed and fetches the push inbox when the app is opened.
 */
internal class TBOpalAnalyticsActivityLifecycle private constructor(): TBOpalActivityLifecycleInterface {

    @Keep
    companion object {
        /**
         * Created on the first getInstance call; AnalyticsKit.initialize registers this shared
         * instance.
         */
        private var instance: TBOpalAnalyticsActivityLifecycle? = null
        private val tag = TBOpalAnalyticsActivityLifecycle::class.java.simpleName

        fun getInstance(): TBOpalAnalyticsActivityLifecycle {
            if (instance == null) {
                instance = TBOpalAnalyticsActivityLifecycle()
            }
            return instance!!
        }
    }
    override fun onActivityResumed(opLifecycle: TBOpalLifecycleObj) {
    }

    override fun onActivityStarted(opLifecycle: TBOpalLifecycleObj) {
        if(opLifecycle.isAppOpen){
            Logger.internal().e(tag,"onActivityStarted is Enabled ${AnalyticsKit.getInstance().isAvailable}")
            when {
                // The inbox fetch shares this gate, so when analytics is unavailable the push
                // inbox is not fetched on open either.
                AnalyticsKit.getInstance().isAvailable -> {
                    AnalyticsKit.getInstance().logAppEvent(AnalyticsInterface.EVENT_CATEGORY_DEFAULT, "+APP_OPENED", null)
                    (TBOpalKit.getKitByName(TBOpalKit.KIT_PUSH) as PushInterface?)?.fetchInboxInternal()
                }
            }
        }
    }

    override fun onActivityStopped(opLifecycle: TBOpalLifecycleObj) {
        if(opLifecycle.isAppClose){
            when {
                AnalyticsKit.getInstance().isAvailable -> {
                    AnalyticsKit.getInstance().logAppEvent(AnalyticsInterface.EVENT_CATEGORY_DEFAULT, "+APP_CLOSED", null)
                }
            }
        }
    }
}
