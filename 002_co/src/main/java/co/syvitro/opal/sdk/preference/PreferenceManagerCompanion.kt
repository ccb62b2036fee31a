/*
 * Exposes the shared PreferenceRegistrar.instance, creating and storing one whenever it is found
 * null, then returning that same object on later reads.
 */
package co.syvitro.opal.sdk.preference

import androidx.annotation.Keep
import app.usersession.PreferenceRegistrar

@Keep
class PreferenceManager {
    @Keep
    companion object {
        val instance: PreferenceRegistrar
            get() {
                if (PreferenceRegistrar.instance == null) {
                    PreferenceRegistrar.instance = PreferenceRegistrar()
                }
                return PreferenceRegistrar.instance!!
            }
    }
}
