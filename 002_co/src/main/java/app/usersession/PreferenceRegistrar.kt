/*
 * Registers a set of preference strings with the backend through TBOpalExecutor.
 * registerPreferences returns at once when the core kit is unavailable; otherwise it submits a
 * task that calls sendPreferences on the shared instance. sendPreferences validates the set, then
 * creates new Preferences when the current application has none, or updates the existing ones when
 * needsUpdate reports a change. In those two cases the result is sent through RequestManager;
 * otherwise nothing is sent.
 */
package app.usersession

import co.syvitro.opal.sdk.database.CoreKit
import co.syvitro.opal.sdk.database.Preferences
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalException
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import co.syvitro.opal.sdk.util.helper.Logger

class PreferenceRegistrar internal constructor() {
    private val TAG = "Preferences"

    companion object {

        /**
         * Created eagerly, but nullable and internal, so getInstance falls back to a fresh object
         * that is not stored when this is null.
         */
        internal var instance: PreferenceRegistrar? = PreferenceRegistrar()

        fun getInstance(): PreferenceRegistrar {
            return instance?: PreferenceRegistrar()
        }
    }


    private fun sendPreferences(preferences: Set<String>) {
        try {
            Logger.external().d(TAG, preferences.toString())
            // Check validity of the set
            Preferences.validatePreferenceSet(preferences)
            // Fetch the current preference if there is such
            val currentPreference: Preferences? =
                TBOpalManager.getInstance().currentApplicationOrThrow.preferences
            // With no stored preferences the set becomes a new Preferences object; otherwise the
            // existing object is changed in place before it is resent.
            if (currentPreference == null) {
                // New preference set received: go for the request
                val createdPreference = Preferences.createPreferences(preferences)
                // Send the new preference set to OPAL
                RequestManager.getInstance().updatePreferencesInOpal(createdPreference)
                Logger.external().d(TAG, "Successfully registered preferences")
            } else if (currentPreference.needsUpdate(preferences)) {
                // Current preference exists && needs update
                currentPreference.updatePreferences(preferences)
                RequestManager.getInstance().updatePreferencesInOpal(currentPreference)
                Logger.external().d(TAG, "Successfully registered preferences")
            } else {
                // Already up to date
                Logger.external().d(TAG, "Preferences were not updated")
            }
        } catch (e: TBOpalException) {
            // Only TBOpalException is caught, so validation, lookup and request failures of that
            // type end the call with a log line, while other exceptions leave the task.
            Logger.external().e(TAG, e.message.toString())
        }
    }

    public fun registerPreferences(preferencesSet: Set<String>) {
        if (!CoreKit.getInstance().isAvailable) return

        Logger.external().d(TAG, "Register Preferences")
        try {
            TBOpalExecutor.submit(TBOpalRunnable(TAG, "registerPreferences", {
                PreferenceRegistrar.getInstance()
                    .sendPreferences(preferencesSet)
            }))
        } catch (e: Exception) {
            // Any exception from submitting the task is logged as the not-initialized message,
            // whatever its actual cause.
            Logger.external().e(
                TAG,
                TBOpalNotInitializedException.NOT_INITIALIZED
            )
        }
    }

}
