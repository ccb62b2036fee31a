/*
 * Carries a content item's id, type, optional name and optional data map, and hands view, share
 * and rate logging straight to the default methods of OpalContentEventsInterface.
 */
package co.syvitro.opal.sdk.analytics.events.content

import androidx.annotation.Keep
import java.util.HashMap

@Keep
open class OpalContentItem(
    override var opId: String,
    override var opType: String,
    override var opName: String? = null,
    override var opData: HashMap<String, Any>? = null
) : OpalContentEventsInterface {

    /**
     * Each override only calls the interface default, and since the class is open a subclass can
     * override it again.
     */
    @Keep
    override fun logContentViewEvent() {
        super.logContentViewEvent()
    }

    @Keep
    override fun logContentShareEvent(opMethod: String) {
        super.logContentShareEvent(opMethod)
    }

    @Keep
    override fun logContentRateEvent(rating: Double) {
        super.logContentRateEvent(rating)
    }
}
