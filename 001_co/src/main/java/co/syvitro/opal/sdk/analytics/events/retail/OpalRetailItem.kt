/*
 * Describes a product by id, type, optional name and brand, price, currency and optional data map,
 * and forwards cart, wish list, view, share, rate and purchase logging to the default methods of
 * OpalRetailInterface.
 */
package co.syvitro.opal.sdk.analytics.events.retail

import androidx.annotation.Keep
import java.util.Currency
import java.util.HashMap

@Keep
open class OpalRetailItem(
    override var opId: String,
    override var opType: String,
    override var opName: String? = null,
    override var opBrand: String? = null,
    override var opPrice: Double,
    override var opCurrency: Currency,
    override var opData: HashMap<String, Any>? = null
) : OpalRetailInterface {


    @Keep
    override fun logAddToCartEvent(quantity: Double) {
        super.logAddToCartEvent(quantity)
    }

    @Keep
    override fun logAddToWishListEvent() {
        super.logAddToWishListEvent()
    }

    @Keep
    override fun logProductViewEvent() {
        super.logProductViewEvent()
    }

    @Keep
    override fun logProductShareEvent(method: String) {
        super.logProductShareEvent(method)
    }

    @Keep
    override fun logProductRateEvent(rating: Double) {
        super.logProductRateEvent(rating)
    }

    /**
     * opReason may be null and is passed on unchanged together with quantity and success.
     */
    @Keep
    override fun logPurchaseEvent(opQuantity: Double, opSuccess: Boolean, opReason: String?) {
        super.logPurchaseEvent(opQuantity, opSuccess, opReason)
    }
}
