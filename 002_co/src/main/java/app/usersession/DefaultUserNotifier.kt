package app.usersession

import co.syvitro.opal.sdk.user.DefaultUserCallback
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import java.lang.ref.WeakReference

/**
 * Handles notifying of default / anonymous user changes to callbacks
 */
internal class DefaultUserNotifier {

    // Callbacks that will be notified when the default user updates
    val callbackRefs = HashMap<Any, WeakReference<DefaultUserCallback>>()

    // The default user for this session
    var defaultUser: String? = null
        /**
         * Changed only through setDefaultUser.
         */
        private set

    fun setDefaultUser(user: String) {
        // Ignores an empty user or one equal to the current default, so callbacks fire only on a
        // real change.
        if (!UtilitiesHelper.isNotEmpty(user) || UtilitiesHelper.compareStringParameters(defaultUser, user)) return

        // Set the default
        defaultUser = user

        // Notify the callbacks that are still referenced
        for (callback in callbackRefs.values) {
            // Entries whose callback has been collected are skipped but stay in the map.
            val realCallback = callback.get()
            if (realCallback == null) {
                continue
            }

            // A throwing callback is swallowed so the remaining callbacks are still notified.
            try {
                realCallback.onDefaultUserUpdate(user)
            } catch (ignored: Exception) {
            }
        }
    }
}
