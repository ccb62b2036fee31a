package co.syvitro.opal.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import app.usersession.AppCloseTask
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Class to handle Activity lifecycle changes
 */
@Keep
class TBOpalActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by listener hashCode, so two distinct listeners with equal hash codes cannot both be
     * registered.
     */
    @JvmField
    val listeners = ConcurrentHashMap<Int, TBOpalActivityLifecycleInterface>()
    /**
     * Activities currently started and not yet stopped, keyed by Activity hashCode; empty means
     * the app is in the background.
     */
    @JvmField
    val activities = ConcurrentHashMap<Int, TBOpalLifecycleObj>()
    private val handler = Handler(Looper.getMainLooper())
    private val endSessionRunnable = AppCloseTask(this)
    /**
     * True while an end-of-session task is pending; onActivityStarted checks it so a quick return
     * does not start a new session.
     */
    private var callbackPresent = false

    /*
	 * Add callback when a created or resumed activity is finished or stopped
	 * to finalize the app session data.
	 */
    private fun setCallback(opLifecycleObj: TBOpalLifecycleObj) {
        // Set before posting so a start arriving before the timeout sees the session as still
        // alive.
        callbackPresent = true
        endSessionRunnable.lifecycleObject = opLifecycleObj
        // The session only ends if no activity starts within SESSION_TIMEOUT; the runnable
        // receives the last stopped activity.
        handler.postDelayed(endSessionRunnable, Statics.SESSION_TIMEOUT)
    }

    /*
	 * Remove callback when an activity is started to keep the app
	 * session active.
	 */
    fun clearCallback() {
        callbackPresent = false
        endSessionRunnable.lifecycleObject = null
    }

    /**
     * Method used to register an [TBOpalActivityLifecycleInterface] with this class
     *
     * @param listener The [TBOpalActivityLifecycleInterface] to register
     * @param notify   Boolean which determines whether the listener is notified of onActivityStarted calls for activities already started
     */
    fun registerTBOpalActivityLifecycle(listener: TBOpalActivityLifecycleInterface, notify: Boolean = false) {
        // Duplicate registration is ignored, so notify has no effect for an already registered
        // listener.
        if (!listeners.containsKey(listener.hashCode())) {
            listeners[listener.hashCode()] = listener
            if (notify) {
                // Replays a start event for every activity still running, so late listeners see
                // the current state.
                val iter: Iterator<Map.Entry<Int, TBOpalLifecycleObj>> = activities.entries.iterator()
                while (iter.hasNext()) {
                    val entry =
                        iter.next()
                    listener.onActivityStarted(entry.value)
                }
            }
        }
    }

    /**
     * Method for un-registering a [TBOpalActivityLifecycleInterface] with this class
     *
     * @param listener The [TBOpalActivityLifecycleInterface] to un-register
     */
    fun unregisterTBOpalActivityLifecycle(listener: TBOpalActivityLifecycleInterface) {
        if (listeners.containsKey(listener.hashCode())) {
            listeners.remove(listener.hashCode())
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        val opLifecycleObj = TBOpalLifecycleObj(activity)

        // App session has resumed if no activities are still active, and no callback present
        // NOTE: If there is a callback present that means a session has already created & not timed out
        if (activities.isEmpty() && !callbackPresent) {
            // Runs before listeners are notified, so they can read the new session ID and see
            // isAppOpen on this object.
            TBOpalSession.generateSession()
            opLifecycleObj.isAppOpen = true
        }

        // Notify children
        for (listener in listeners.values) {
            listener.onActivityStarted(opLifecycleObj)
        }

        // Add activity to current list of in-use activities
        if (!activities.containsKey(activity.hashCode())) {
            // Listeners are notified before the activity is added, so during that call the map
            // does not yet contain it.
            activities[activity.hashCode()] = opLifecycleObj
        }

        // Remove any callbacks that would cause the session to destroy
        handler.removeCallbacks(endSessionRunnable)
        // Cancelling the pending task and clearing the flag together keeps the current session
        // alive across activity switches.
        clearCallback()

        // DEBUG: Display that we've created an activity
        Logger.internal().e(TAG, "onActivityStarted " + activity.localClassName)
    }

    /**
     * Resume does not touch the activities map or session state; it only forwards the event.
     */
    override fun onActivityResumed(activity: Activity) {
        val opLifecycleObj = TBOpalLifecycleObj(activity)

        // Notify children
        for (listener in listeners.values) {
            listener.onActivityResumed(opLifecycleObj)
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    /**
     * A stop cancels any pending end-session task first, so only the last stop schedules a fresh
     * timeout.
     */
    override fun onActivityStopped(activity: Activity) {
        val opLifecycleObj = TBOpalLifecycleObj(activity)

        // Remove any callbacks that would cause the session to destroy
        handler.removeCallbacks(endSessionRunnable)
        clearCallback()
        if (activities.containsKey(activity.hashCode())) {

            // If this is the last activity in our activities list
            // Set up a timer to close it down
            if (activities.size > 1) {

                // Notify children
                for (listener in listeners.values) {
                    listener.onActivityStopped(opLifecycleObj)
                }
            } else {
                Logger.internal().e(
                    TAG,
                    "onActivityStopped setCallback"
                )
                setCallback(opLifecycleObj)
            }
        }

        // Remove the stopped activity from the activities list
        activities.remove(activity.hashCode())

        // DEBUG: Display information about this activity
        Logger.internal().e(
            TAG,
            "onActivityStopped " + activity.localClassName
        )
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    @Keep
    companion object {
        private const val TAG = "TBOpalActivityLifecycleCallbacks"
        private var cachedInstance: TBOpalActivityLifecycleCallbacks? = null
        fun getInstance(): TBOpalActivityLifecycleCallbacks {
                // Lazy creation is unsynchronized; calls are expected on the main thread, where
                // lifecycle callbacks arrive.
                if (null == cachedInstance) {
                    cachedInstance = TBOpalActivityLifecycleCallbacks()
                }
                return cachedInstance!!
            }
    }
}
