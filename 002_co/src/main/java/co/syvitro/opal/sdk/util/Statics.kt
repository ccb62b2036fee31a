/*
 * General SDK constants exposed to Java as static getters through @JvmStatic: log tags, request
 * timeouts, job intervals and backoffs in milliseconds, and the campaign-opened intent action.
 */
package co.syvitro.opal.sdk.util

import androidx.annotation.Keep

@Keep
object Statics
{
	@JvmStatic
	val OPAL_SDK_PACKAGE = "ai.opal.sdk"

	//Debug tag
	@JvmStatic
	val OPAL_TAG = "OPAL"
	@JvmStatic
	val OPAL_DEV_TAG = "OPAL_SDK"

	@JvmStatic
	val SEED = "PLACEHOLDER_SEED"

	@JvmStatic
	val ANDROID_OS = 1

	@JvmStatic
	val DEFAULT_REQUEST_TIMEOUT = 30000
	@JvmStatic
	val REQUEST_TIMEOUT = 30

	@JvmStatic
	val UUID_LENGTH = 36

	@JvmStatic
	val DAILY_START_JOB_INTERVAL = 24 * 60 * 60 * 1000L         //24 hours
	@JvmStatic
	val DAILY_START_JOB_FLEX_INTERVAL = 3 * 60 * 60 * 1000L   //3 hours

	@JvmStatic
	val MAINTENANCE_JOB_INTERVAL = 20 * 60 * 1000L         //20 minutes
	@JvmStatic
	val MAINTENANCE_JOB_FLEX_INTERVAL = 5 * 60 * 1000L  //5 minutes

	// Both backoffs are one minute in milliseconds: 1 * 60 * 1000 = 60,000.
	@JvmStatic
	val EXPONENTIAL_BACKOFF = 1 * 60 * 1000L

	@JvmStatic
	val BACKOFF = 1 * 60 * 1000L

	@JvmStatic
	val ADVERTISING_ID_JOB_DELAY = 5 * 1000L

	// Int rather than Long, unlike the other intervals; 60 * 60 * 1000 = 3,600,000 still fits well
	// within Int range.
	@JvmStatic
	val PLACES_JOB_INTERVAL = 60 * 60 * 1000         //60 minutes
	@JvmStatic
	val PLACES_JOB_FLEX_INTERVAL = 10 * 60 * 1000  //10 minutes

	// Built when the object initializes, yielding ai.opal.sdk.intent.action.CAMPAIGN_OPENED.
	@JvmStatic
	val ACTION_CAMPAIGN_OPENED = OPAL_SDK_PACKAGE + ".intent.action.CAMPAIGN_OPENED"

	@JvmStatic
	val SESSION_TIMEOUT = 2 * 1000L
}
