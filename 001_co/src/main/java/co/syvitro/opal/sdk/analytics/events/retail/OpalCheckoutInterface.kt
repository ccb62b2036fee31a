package co.syvitro.opal.sdk.analytics.events.retail

import androidx.annotation.Keep
import co.syvitro.opal.sdk.analytics.AnalyticsKit

/**
 * Checkout events: each default method sends the currency code, total price and item count (plus
 * opData) through the analytics kit under an SDK action.
 */
@Keep
interface OpalCheckoutInterface : OpaRetailsEventsInterface {
    var totalPrice: Double
    var itemCount: Long

    /**
     * Sends "+START_CHECKOUT".
     */
    fun logStartCheckoutEvent() {
        logCheckoutEvent("+START_CHECKOUT")
    }

    /**
     * Sends "+COMPLETE_CHECKOUT".
     */
    fun logCompleteCheckoutEvent() {
        logCheckoutEvent("+COMPLETE_CHECKOUT")
    }

    private fun logCheckoutEvent(action: String) {
        // Only the currency code, e.g. "EUR", is sent, not the Currency itself; numbers arrive
        // with an N_ prefix, e.g. N_total_price 119.8, N_item_count 2.
        AnalyticsKit.getInstance().logItemEvent(action, opData,
            "currency" to opCurrency.currencyCode, "total_price" to totalPrice, "item_count" to itemCount)
    }
}
