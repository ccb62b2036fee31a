package co.syvitro.opal.sdk.analytics.events.content

import androidx.annotation.Keep
import co.syvitro.opal.sdk.analytics.AnalyticsKit
import java.util.HashMap

/**
 * Content events: each default method sends the content's id, type and name (plus opData) through
 * the analytics kit under an SDK action.
 */
@Keep
interface OpalContentEventsInterface {
    var opId: String
    var opType: String
    var opName: String?
    var opData: HashMap<String, Any>?

    /**
     * Sends "+CONTENT_VIEW".
     */
    fun logContentViewEvent() {
        logContentEvent("+CONTENT_VIEW")
    }

    /**
     * Sends "+CONTENT_SHARE" with the share method, e.g. "email".
     */
    fun logContentShareEvent(opMethod: String) {
        logContentEvent("+CONTENT_SHARE", "method" to opMethod)
    }

    /**
     * Sends "+CONTENT_RATE" with the rating.
     */
    fun logContentRateEvent(rating: Double) {
        logContentEvent("+CONTENT_RATE", "rating" to rating)
    }

    /**
     * Shared by every content event: id, type and name go first, then the extras. A null value,
     * such as an absent name, reaches the backend without its key.
     */
    private fun logContentEvent(action: String, vararg extra: Pair<String, Any?>) {
        AnalyticsKit.getInstance().logItemEvent(action, opData,
            "id" to opId, "type" to opType, "name" to opName, *extra)
    }
}
