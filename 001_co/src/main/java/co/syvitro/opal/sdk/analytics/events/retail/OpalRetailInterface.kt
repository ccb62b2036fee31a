package co.syvitro.opal.sdk.analytics.events.retail

import androidx.annotation.Keep
import co.syvitro.opal.sdk.analytics.AnalyticsKit

/**
 * Product events: each default method sends the product's id, type, name, brand, price and currency
 * code (plus opData) through the analytics kit under an SDK action.
 */
@Keep
interface OpalRetailInterface : OpaRetailsEventsInterface {
    var opId: String
    var opType: String
    var opName: String?
    var opBrand: String?
    var opPrice: Double

    /**
     * Sends "+ADD_TO_CART" with the quantity.
     */
    fun logAddToCartEvent(quantity: Double) {
        logProductEvent("+ADD_TO_CART", "quantity" to quantity)
    }

    /**
     * Sends "+ADD_TO_WISHLIST".
     */
    fun logAddToWishListEvent() {
        logProductEvent("+ADD_TO_WISHLIST")
    }

    /**
     * Sends "+PRODUCT_VIEW".
     */
    fun logProductViewEvent() {
        logProductEvent("+PRODUCT_VIEW")
    }

    /**
     * Sends "+PRODUCT_SHARE" with the share method.
     */
    fun logProductShareEvent(method: String) {
        logProductEvent("+PRODUCT_SHARE", "method" to method)
    }

    /**
     * Sends "+PRODUCT_RATE" with the rating.
     */
    fun logProductRateEvent(rating: Double) {
        logProductEvent("+PRODUCT_RATE", "rating" to rating)
    }

    /**
     * Sends "+PURCHASE" with the quantity, the outcome and the reason when one is given.
     */
    fun logPurchaseEvent(opQuantity: Double, opSuccess: Boolean, opReason: String?) {
        // A null reason is left out of the payload, so a successful purchase carries only quantity
        // and success.
        logProductEvent("+PURCHASE", "quantity" to opQuantity, "success" to opSuccess, "reason" to opReason)
    }

    /**
     * Every product event carries the same six fields before its extras; currency goes as its
     * code, e.g. "EUR". Number fields arrive with an N_ prefix, text with S_.
     */
    private fun logProductEvent(action: String, vararg extra: Pair<String, Any?>) {
        AnalyticsKit.getInstance().logItemEvent(action, opData,
            "id" to opId, "type" to opType, "name" to opName, "brand" to opBrand,
            "price" to opPrice, "currency" to opCurrency.currencyCode, *extra)
    }
}
