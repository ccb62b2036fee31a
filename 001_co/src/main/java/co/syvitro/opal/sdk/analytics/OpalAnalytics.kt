/*
 * Public entry point. init returns the analytics kit only when a context is set and the process is
 * the main one, and the log calls go straight to the singleton with validation on.
 */
package co.syvitro.opal.sdk.analytics

import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.util.Extensions

object OpalAnalytics {

	@JvmStatic
	fun init() : TBOpalKit? = if (Opal.ctx != null && Extensions.isInMainProcess(Opal.ctx!!)) AnalyticsKit.getInstance() else null


	@JvmStatic
	fun logEvent(category: String?, action: String?, data: HashMap<String, Any>?) {
		AnalyticsKit.getInstance().logEvent(category, action, data)
	}


	@JvmStatic
	fun logScreen(name: String?, data: HashMap<String, Any>?) {
		AnalyticsKit.getInstance().logScreen(name, data)
	}

}
