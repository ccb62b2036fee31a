/*
 * Ends the app session when run: the set lifecycle object is flagged as closed and passed to each
 * listener's onActivityStopped, then tracked activities and the callback are cleared and the
 * session is invalidated.
 */
package app.usersession

import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalLifecycleObj
import co.syvitro.opal.sdk.lifecycle.TBOpalSession

internal class AppCloseTask(val callbacks: TBOpalActivityLifecycleCallbacks) : Runnable {

    /**
     * Must be set before run; while null, run does nothing.
     */
    var lifecycleObject: TBOpalLifecycleObj? = null

    override fun run() {
        // If we don't have a lifecycle object, there's nothing to do
        val lifecycle = lifecycleObject ?: return

        synchronized(this) {
            // Set before notifying listeners so they see the close flag.
            lifecycle.isAppClose = true
            for (lifecycleCallback: TBOpalActivityLifecycleInterface in callbacks.listeners.values) {
                lifecycleCallback.onActivityStopped(lifecycle)
            }
            callbacks.activities.clear()
            callbacks.clearCallback()
            TBOpalSession.invalidateSession()
        }
    }
}
