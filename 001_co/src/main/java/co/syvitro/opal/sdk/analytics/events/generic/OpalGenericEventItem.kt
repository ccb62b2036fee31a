/*
 * Abstract base for generic events that holds an optional data map; send() just defers to the
 * default in OpalGenericEventsInterface.
 */
package co.syvitro.opal.sdk.analytics.events.generic

import androidx.annotation.Keep
import java.util.HashMap

@Keep
abstract class OpalGenericEventItem(
    override var opData: HashMap<String, Any>? = null
) : OpalGenericEventsInterface {
    override fun send() {
        super.send()
    }
}
