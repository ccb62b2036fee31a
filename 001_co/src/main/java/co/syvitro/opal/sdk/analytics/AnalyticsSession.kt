/*
 * Keeps per-session analytics state: a counter and a set of campaign ids. Both are reset when
 * TBOpalSession invalidates the session, and the callback is registered on first access to this
 * object.
 */
package co.syvitro.opal.sdk.analytics

import co.syvitro.opal.sdk.lifecycle.TBOpalSession
import co.syvitro.opal.sdk.lifecycle.TBOpalSessionCallbacks
import java.util.HashSet

/**
 *	The Analytics Session object
 */
object AnalyticsSession : TBOpalSessionCallbacks {

	private var sequence = 0

	init {
		TBOpalSession.registerTBOpalSessionCallbacks(this)
	}

	private var campaignIds = HashSet<String>()

	override fun onSessionCreated(sessionID: String) {

	}

	override fun onSessionInvalidated(sessionID: String) {
		sequence = 0
		campaignIds = HashSet()
	}

	fun addCampaignId(campaignId: String) {
		campaignIds.add(campaignId)
	}

	fun getCampaignIds() = campaignIds

	fun getSequence() = ++sequence
}
