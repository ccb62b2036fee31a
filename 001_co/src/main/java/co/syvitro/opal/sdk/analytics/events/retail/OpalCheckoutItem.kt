/*
 * Carries a checkout's currency, total price, item count and optional data map, and passes start
 * and complete checkout logging to the default methods of OpalCheckoutInterface.
 */
package co.syvitro.opal.sdk.analytics.events.retail

import androidx.annotation.Keep
import java.util.Currency
import java.util.HashMap

@Keep
open class OpalCheckoutItem(
    override var opCurrency: Currency,
    override var totalPrice: Double,
    override var itemCount: Long,
    override var opData: HashMap<String, Any>? = null
) : OpalCheckoutInterface {

    @Keep
    override fun logStartCheckoutEvent() {
        super.logStartCheckoutEvent()
    }

    @Keep
    override fun logCompleteCheckoutEvent() {
        super.logCompleteCheckoutEvent()
    }
}
