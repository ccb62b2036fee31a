package co.syvitro.opal.sdk.kit.iface

import androidx.annotation.Keep
import co.syvitro.opal.sdk.kit.TBOpalKit
import org.json.JSONObject

/**
 * Interface for kits that do some kind of Analytics
 *
 * @see BaseKitInterface
 */
interface AnalyticsInterface : BaseKitInterface {

    /**
     * Adds a specific campaign ID to the session
     *
     * @param campaignId A campaign ID
     */
    fun addCampaignId(campaignId: String)

    /**
     * Retrieves all currently associated campaign IDs
     *
     * @return The current list of campaign IDs for the session if any
     */
    val campaignIds: HashSet<String>?

    /**
     * @return The sequence number for an event that was sent
     */
    val sequence: Int

    /**
     * Initialize the TBOpalKit
     *
     * @return The TBOpalKit object
     */
    fun init(): TBOpalKit?

    /**
     * Receive the name of an event & any extra data that was associated with it
     *
     * @param action The name of the event
     * @param extra  Any [JSONObject] data that the event contains
     */
    fun logDefaultAppEvent(action: String, extra: JSONObject?)

    @Keep
    companion object {
        // Placeholder category string for events that carry no category of their own.
        const val EVENT_CATEGORY_DEFAULT = "NO_CATEGORY"
    }
}
