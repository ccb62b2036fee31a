/*
 * Records app usage as analytics events and passes them to RequestManager for delivery. The entry
 * points logEvent, logScreen, logAppEvent and logItemEvent check isAvailable and submit their work
 * to TBOpalExecutor. On that worker, sendEvent and sendScreen check names against the
 * AnalyticsPayload patterns, turn the map into a JSON payload and call addToAnalytics, which wraps
 * the payload in one Event. Events and screens also go to the in-app kit when it is registered.
 * initialize must run first, because it registers the lifecycle observer that produces the app
 * open and close events.
 */
package co.syvitro.opal.sdk.analytics

import androidx.annotation.Keep
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.Event
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.kit.iface.InAppInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.DeviceHelper
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import analytics.AnalyticsPayload
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet
import java.util.StringTokenizer

/**
 *	The Analytics Kit
 */
internal class AnalyticsKit private constructor(): TBOpalKit(), AnalyticsInterface {

	@Keep
	companion object {
		/**
		 * Created on the first getInstance call and then shared by the facade, the lifecycle
		 * observer and the kit registry.
		 */
		private var instance: AnalyticsKit? = null
		val TAG = AnalyticsKit::class.java.simpleName

		fun getInstance(): AnalyticsKit {
			if (instance == null) {
				instance = AnalyticsKit()
			}
			return instance!!
		}

		/**
		 *	Trigger event
		 */
		fun triggerInApp(action: String ?, data: HashMap<String, Any>?) {
			// If the in-app kit is absent, nothing is triggered. Any exception, including one from
			// a null action, is logged here and does not stop the analytics event.
			try {
				(TBOpalKit.getKitByName(TBOpalKit.KIT_IN_APP) as InAppInterface?)?.triggerEvent(action!!, data)
			} catch (e: Exception) {
				Logger.internal().e("Log Event", "MSG " + e.message)
			}
		}

		/**
		 *	Send the Screen event object
		 */
		private fun sendScreen(name: String ?, data: HashMap<String, Any>?, kit: AnalyticsKit) {
			// A screen is sent only when its name is non-empty and matches dottedKeyPattern.
			// Otherwise an error is logged, and neither the in-app trigger nor the event happens.
			if (!UtilitiesHelper.isEmpty(name) && AnalyticsPayload.dottedKeyPattern.matcher(name!!).matches()) {
				try {
					(TBOpalKit.getKitByName(TBOpalKit.KIT_IN_APP) as InAppInterface?)?.triggerScreen(name)
				} catch (e: Exception) {
					Logger.internal().e("Log Event", "MSG " + e.message)
				}
				// The name is split on dots. Every token but the last goes into screen_groups, and
				// the last becomes screen_name. So "shop.cart.checkout" gives groups
				// ["shop","cart"] and name "checkout", while "home" gives no groups and name
				// "home".
				val screenGroups = JSONArray()
				val stringTokenizer = StringTokenizer(name, ".")
				var screenName = name
				if (stringTokenizer.countTokens() > 1) {
					// The range bound is read once, before any token is taken. The loop therefore
					// runs count minus one times, even though countTokens shrinks as tokens are
					// consumed.
					for (i in 0 until stringTokenizer.countTokens() - 1) {
						screenGroups.put(stringTokenizer.nextToken())
					}
					screenName = stringTokenizer.nextToken()
				}
				var dataObject = JSONObject()
				try {
					if (data != null) {
						dataObject = AnalyticsPayload.buildPayload(data)
					}

					// These keys are put after buildPayload, so they replace any user keys of the
					// same name.
					dataObject.put("screen_name", screenName)
					dataObject.put("screen_groups", screenGroups)
					dataObject.put("orientation", DeviceHelper.getRotation())

					kit.addToAnalytics(AnalyticsInterface.EVENT_CATEGORY_DEFAULT, "+SCREEN_OPENED", dataObject, "app_usage")
					Logger.external().d("Log Screen", "Successfully logged screen with:")
					Logger.external().d("Log Screen", "Name: $name")
					Logger.external().d("Log Screen", "Extra Data:  ${data?.toString()}")
				} catch (e: TBOpalValidationException) {
					Logger.external().w("Log Screen", "" + e.message)
				} catch (e: Exception) {
					Logger.external().w("Log Screen", "An error occurred, please check your data")
				}
			} else {
				Logger.external().e("Log Screen", "Screen name is invalid (does not match a domain pattern)")
			}
		}

		/**
		 *	Send the Event object
		 */
		private fun sendEvent(validate: Boolean, category: String ?, action: String ?, extra: HashMap<String, Any>?, kit: AnalyticsKit) {
			var data = JSONObject()
			// The checks run in order, and the first one that fails logs an error and skips the
			// event. With validate false, all checks are bypassed and the else branch runs
			// directly.
			when {
				validate && UtilitiesHelper.isEmpty(category) -> {
					Logger.external().e("Log Event", "Category is invalid")
				}
				validate && !AnalyticsPayload.keyPattern.matcher(category!!).matches() -> {
					Logger.external().e("Log Event", "Category is invalid")
				}
				validate && UtilitiesHelper.isEmpty(action) -> {
					Logger.external().e("Log Event", "Action is invalid")
				}
				validate && !AnalyticsPayload.keyPattern.matcher(action!!).matches() -> {
					Logger.external().e("Log Event", "Action is invalid")
				}
				else -> {
					try {
						if (extra != null) {
							data = AnalyticsPayload.buildPayload(extra)
						}
					} catch (e: TBOpalValidationException) {
						Logger.external().e("Log Event", "" + e.message)
						return
					}
					triggerInApp(action, extra)
					kit.addToAnalytics(category!!, action!!, data, "app_usage")
					Logger.external().d("Log Event", "Successfully logged event with:")
					Logger.external().d("Category", category)
					Logger.external().d("Action", action)
					Logger.external().d("Extra Data", "" + extra?.toString())
				}
			}
		}


		/**
		 * Empties all tables
		 */
		private fun clearEvents() {
			Event.emptyTable()
		}
	}

	override fun init(): AnalyticsKit = getInstance()

	override fun initialize() {
		// This registration makes TBOpalAnalyticsActivityLifecycle receive the activity callbacks
		// that log app open and close.
		TBOpalActivityLifecycleCallbacks.getInstance().registerTBOpalActivityLifecycle(TBOpalAnalyticsActivityLifecycle.getInstance(), true)
	}

	override val name: String get() = KIT_ANALYTICS

	override fun scheduleJobs() {
		Logger.internal().d(TAG, "scheduleJobs")
	}


	/**
	 * Every call sends a one-element list. The event carries the fixed campaign marker
	 * "NO_CAMPAIGN" and the given event type.
	 */
	private fun addToAnalytics(category: String,	actionID: String, data: JSONObject?, eventType: String) {
		val events = ArrayList<Event>()
		events.add(Event(actionID, data, category, eventType, "NO_CAMPAIGN", null))
		RequestManager.getInstance().logEventsInOpal(events)
	}

	/**
	 * Goes through logAppEvent, so the call is asynchronous, gated by isAvailable, and skips key
	 * validation.
	 */
	override fun logDefaultAppEvent(action: String, extra: JSONObject?) {
		 logAppEvent(AnalyticsInterface.EVENT_CATEGORY_DEFAULT,action,extra)
	}


	override fun addCampaignId(campaignId: String) {
		AnalyticsSession.addCampaignId(campaignId)
	}

	override val campaignIds: HashSet<String> get() = AnalyticsSession.getCampaignIds()

	/**
	 * Each read increments the session counter, so two reads after a session reset return 1 and
	 * then 2.
	 */
	override val sequence: Int get() = AnalyticsSession.getSequence()



	/**
	 * The JSON is passed on as given, without key checks. When the kit is unavailable, the call is
	 * dropped without logging.
	 */
	fun logAppEvent(category: String, action: String, extra: JSONObject?) {
		if (isAvailable) {
			try {
				TBOpalExecutor.submit(TBOpalRunnable(TAG, "logAppEvent") {
					addToAnalytics(category, action, extra, "app_usage")
				})
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	internal fun logScreen(name: String ?, data: HashMap<String, Any>?) {
		if (isAvailable) {
			try {
				TBOpalExecutor.submit(TBOpalRunnable(TAG, "logScreen") {
					sendScreen(name, data, this)
				})
			} catch (e: Exception) {
				Logger.external().e("Log Screen", TBOpalNotInitializedException.NOT_INITIALIZED)
			}
		}
	}

	/**
	 * validate defaults to true, which is what the public facade uses; in this code only
	 * logItemEvent turns it off.
	 */
	internal fun logEvent(category: String ?, action: String ?, data: HashMap<String, Any>?, validate: Boolean = true) {
		if (isAvailable) {
			try {
				TBOpalExecutor.submit(TBOpalRunnable(TAG, "logEvent") {
					sendEvent(validate, category, action, data, this)
				})
			} catch (e: Exception) {
				Logger.external().e("Log Event", TBOpalNotInitializedException.NOT_INITIALIZED)
			}
		}
	}

	/**
	 * Sends an event of the SDK's event items (content, retail, checkout, search). Their actions start
	 * with '+', so the key check is skipped. The extra data is a copy of the item's opData with the
	 * item's fields put afterwards, so they overwrite user keys of the same name; null fields are left
	 * out.
	 */
	internal fun logItemEvent(action: String, opData: HashMap<String, Any>?, vararg fields: Pair<String, Any?>) {
		// For example, opData {"a":1,"price":2} with fields ("price",5) and ("sku",null) gives
		// extra {"a":1,"price":5}.
		val extra = HashMap<String, Any>(opData ?: HashMap())
		for ((key, value) in fields) {
			if (value != null) extra[key] = value
		}
		logEvent(AnalyticsInterface.EVENT_CATEGORY_DEFAULT, action, extra, validate = false)
	}

	/**
	 * Unlike the logging calls, clearing is not gated by isAvailable; it still runs on the
	 * executor.
	 */
	override fun emptyTables() {
		try {
			TBOpalExecutor.submit(TBOpalRunnable(TAG, "emptyTables") {
				clearEvents()
			})
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override val version: String get() = "4.0.1"

	override val feature: Int get() = ConfigurationManager.FEATURE_REPORT_USAGE

	override fun clearOldJobs() {}

	override fun performMaintenance() {}

}
