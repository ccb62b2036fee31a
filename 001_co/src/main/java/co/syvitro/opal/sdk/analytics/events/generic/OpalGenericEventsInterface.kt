package co.syvitro.opal.sdk.analytics.events.generic

import androidx.annotation.Keep
import java.util.HashMap

/**
 * Generic events: each kind (e.g. search) gives its own logEvent; send logs it.
 */
@Keep
interface OpalGenericEventsInterface {
    var opData: HashMap<String, Any>?

    /**
     * Builds this kind's event from the item's fields and sends it through the analytics kit.
     */
    fun logEvent()

    /**
     * Only calls logEvent, so each kind changes what is sent by overriding that alone.
     */
    fun send() {
        logEvent()
    }
}
