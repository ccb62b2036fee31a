package co.syvitro.opal.sdk.exception

/**
 * The base exception from which all the OPAL exceptions extend.
 */
open class TBOpalException constructor(message: String) : Exception(message)
