/*
 * Shared push-campaign constants: analytics event names with their origin key and values, intent
 * extra keys for notifications, custom-event keys and a few limits. Two enums name the event types
 * and origins. @Keep on every member stops code shrinking from removing or renaming them.
 */
package co.syvitro.opal.sdk.util

import androidx.annotation.Keep

@Keep
class PushStatics
{
	@Keep
	companion object
	{
		@Keep
		const val OPAL_TAG = "OPAL"

		@Keep
		const val ANALYTICS_PUSH_CAMPAIGN_OPEN = "+PUSH_CAMPAIGN_OPENED"
		@Keep
		const val ANALYTICS_PUSH_CAMPAIGN_RECEIVED = "+PUSH_CAMPAIGN_RECEIVED"
		@Keep
		const val ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_INBOX = "INBOX"
		@Keep
		const val ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_NOTIFICATION = "NOTIFICATION_CENTER"
		// Key that holds the open origin, whose values are the INBOX and NOTIFICATION_CENTER
		// strings above.
		@Keep
		const val ANALYTICS_PUSH_CAMPAIGN_OPEN_ORIGIN_KEY = "opal_source"

		@Keep
		const val NOTIFICATION_EXTRA_URL = "url"
		@Keep
		const val NOTIFICATION_EXTRA_CAMPAIGN_ID = "notification_id"
		@Keep
		const val NOTIFICATION_EXTRA_CAMPAIGN_TYPE = "notification_type"
		@Keep
		const val NOTIFICATION_EXTRA_ID = "Id"
		@Keep
		const val NOTIFICATION_EXTRA_USER = "user"
		@Keep
		const val NOTIFICATION_EXTRA_INBOX = "inbox"
		@Keep
		const val NOTIFICATION_EXTRA_EXTRAS = "extras"
		@Keep
		const val NOTIFICATION_EXTRA_ACTION = "op_action"
		@Keep
		const val NOTIFICATION_EXTRA_ACTION_TYPE = "op_action_type"
		@Keep
		const val NOTIFICATION_EXTRA_INBOX_READ = "op_read"
		@Keep
		const val ANALYTICS_CUSTOM_EVENT_SCHEME_KEY = "opal_scheme"
		@Keep
		const val ANALYTICS_CUSTOM_EVENT_VALUE_KEY = "opal_value"

		// Plain Int with no unit attached; callers decide how it is read.
		@Keep
		const val FCM_REGISTER_JOB_INTERVAL = 30

		// Concatenation of constants is folded at compile time, giving the same string as
		// Statics.ACTION_CAMPAIGN_OPENED.
		@Keep
		const val ACTION_CAMPAIGN_OPENED = "ai.opal.sdk" + ".intent.action.CAMPAIGN_OPENED"

		@Keep
		const val PUSH_CAMPAIGN_TABLE_ROWS_LIMIT = 10

		// Same numeric platform code as Statics.ANDROID_OS; changing one without the other makes
		// them disagree.
		@Keep
		const val ANDROID_OS = 1

		@Keep
		const val EVENT_TYPE_PUSH_CAMPAIGN_USAGE = "push_campaign"

	}
	// Names mirror the analytics constants above, but the enum carries none of their string
	// values.
	@Keep
	enum class EVENT_TYPE{
		ANALYTICS_PUSH_CAMPAIGN_OPEN,
		ANALYTICS_PUSH_CAMPAIGN_RECEIVED,
		ANALYTICS_PUSH_CAMPAIGN_CUSTOM_ACTION,
	}

	// Names differ from the origin strings: NOTIFICATION here versus NOTIFICATION_CENTER above.
	@Keep
	enum class PUSH_CAMPAIGN_ORIGIN{
		INBOX,
		NOTIFICATION,
	}
}
