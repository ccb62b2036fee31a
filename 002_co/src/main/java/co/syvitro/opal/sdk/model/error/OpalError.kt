/*
 * Holds an integer status code, zero by default, and can wrap it in a plain Exception.
 */
package co.syvitro.opal.sdk.model.error

class OpalError {

    var statusCode: Int = 0

    constructor()

    constructor(statusCode: Int) {
        this.statusCode = statusCode
    }

    fun toException(): Exception {
        return Exception("OpalError: $statusCode")
    }
}
