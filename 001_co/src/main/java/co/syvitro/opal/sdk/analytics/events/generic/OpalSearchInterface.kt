package co.syvitro.opal.sdk.analytics.events.generic

import androidx.annotation.Keep
import co.syvitro.opal.sdk.analytics.AnalyticsKit

/**
 * Search event: sends "+SEARCH" with the query (plus opData).
 */
@Keep
interface OpalSearchInterface : OpalGenericEventsInterface {
    var opQuery: String

    override fun logEvent() {
        // Only the query is sent besides opData; it arrives keyed as S_query.
        AnalyticsKit.getInstance().logItemEvent("+SEARCH", opData, "query" to opQuery)
    }
}
