/*
 * A generic event carrying a search query, with logEvent() deferring to the interface default.
 */
package co.syvitro.opal.sdk.analytics.events.generic

import androidx.annotation.Keep
import java.util.HashMap

@Keep
class OpalSearchItem(
    override var opQuery: String,
    opData: HashMap<String, Any>? = null
) : OpalGenericEventItem(opData), OpalSearchInterface {

    override fun logEvent() {
        super.logEvent()
    }
}
