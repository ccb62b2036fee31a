/*
 * Single-method listener that receives a user string through onDefaultUserUpdate.
 */
package co.syvitro.opal.sdk.user

interface DefaultUserCallback {
    fun onDefaultUserUpdate(user: String)
}
