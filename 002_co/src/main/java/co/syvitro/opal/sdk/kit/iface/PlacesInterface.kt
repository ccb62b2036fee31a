package co.syvitro.opal.sdk.kit.iface

import co.syvitro.opal.sdk.kit.TBOpalKit

/**
 * Interface for kits that contain support for Places & Beacons
 *
 * @see BaseKitInterface
 */
interface PlacesInterface : BaseKitInterface {

    /**
     * @return If Places is enabled or disabled
     */
    val isEnabled: Boolean

    /**
     * Initialize the TBOpalKit
     *
     * @return The TBOpalKit object
     */
    fun init(): TBOpalKit?
}
