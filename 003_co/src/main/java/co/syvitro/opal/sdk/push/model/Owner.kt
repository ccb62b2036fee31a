/*
 * Records whether an inbox item belongs to a user or a device, using the two type constants.
 */
package co.syvitro.opal.sdk.push.model

import androidx.annotation.Keep

class Owner {

    var type: String? = null

    @Keep
    companion object {

        val OWNER_TYPE_USER = "user"
        val OWNER_TYPE_DEVICE = "device"
    }
}
