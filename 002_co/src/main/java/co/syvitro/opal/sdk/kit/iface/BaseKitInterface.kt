package co.syvitro.opal.sdk.kit.iface

/**
 * Base interface for all TBOpalKit implementations
 */
interface BaseKitInterface {

    /**
     * A sanity check to see that the kit can be used.
     */
    val isAvailable: Boolean

    /**
     * Empties the kit's database tables
     */
    fun emptyTables()
}
