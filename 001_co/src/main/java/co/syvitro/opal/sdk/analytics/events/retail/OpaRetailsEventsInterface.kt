/*
 * Declares the data map and currency that retail event types must expose.
 */
package co.syvitro.opal.sdk.analytics.events.retail

import androidx.annotation.Keep
import java.util.Currency
import java.util.HashMap

@Keep
interface OpaRetailsEventsInterface {
    var opData: HashMap<String, Any>?
    var opCurrency: Currency
}
