package co.syvitro.opal.sdk.lifecycle

import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.sdk.util.TBOpalRunnable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * (Opal) Session manager
 */
object TBOpalSession {

    /**
     * The current app session ID. Can be null in rare cases if the value is requested
     * before a session has been created.
     */
    @Volatile
    private var sessionId: String? = null

    /**
     * A list of [TBOpalSessionCallbacks] to notify about changes in app session state.
     */
    private val listeners = ConcurrentHashMap<Int, TBOpalSessionCallbacks>()

    /**
     * Log tag for debug logging.
     */
    private const val TAG = "TBOpalSession"

    /**
     * Fallback session ID value to provide if getSessionID() is called and
     * the sessionId is null (rare).
     */
    const val DEFAULT_SESSION_ID = "NO_SESSION"

    /**
     * Generate a new session based on UUIDs
     */
    fun generateSession() {
        // Does nothing while a session exists; a new ID is only issued after invalidateSession has
        // cleared it.
        if (null == sessionId) {
            val id = UUID.randomUUID().toString()
            sessionId = id
            for ((_, value) in listeners) {
                // Listeners get the new ID synchronously on the calling thread, after sessionId is
                // already set.
                value.onSessionCreated(id)
            }
        }
    }

    /**
     * Invalidate the current session and notify listeners that this is happening. Can be called at
     * any time, but does nothing if the session is not currently active.
     */
    fun invalidateSession() {
        // Invalidation runs asynchronously on the executor, so a generateSession call right after
        // may still see the old session and do nothing.
        TBOpalExecutor.submit(
            TBOpalRunnable(
                TAG,
                "invalidateSession"
            ) {
                // Local copy so listeners and the null check use one value even if sessionId
                // changes meanwhile.
                val id = sessionId
                if (id != null) {
                    for ((_, value) in listeners) {
                        value.onSessionInvalidated(id)
                    }
                    // Cleared only after every listener was told, so listeners reading sessionID
                    // during the callback still get the old ID.
                    sessionId = null
                }
            }
        )
    }

    /**
     * Return the current sessionId or a default value if none exists.
     */
    val sessionID: String
        get() {
            // Never returns null; callers must treat DEFAULT_SESSION_ID as no active session.
            return if (null == sessionId) {
                DEFAULT_SESSION_ID
            } else sessionId as String
        }

    /**
     * Register for callbacks regarding session events.
     *
     * @param listener A [TBOpalSessionCallbacks] to add to the listener list.
     */
    fun registerTBOpalSessionCallbacks(listener: TBOpalSessionCallbacks) {
        // Listeners are keyed by hashCode, so re-registering, or a different listener with the
        // same hash, is ignored.
        if (listeners.containsKey(listener.hashCode())) {
            return
        }
        listeners[listener.hashCode()] = listener
    }

    /**
     * Unregister for callbacks regarding session events.
     *
     * @param listener The listener whose hash code is removed from the listener list.
     */
    fun unregisterTBOpalSessionCallbacks(listener: TBOpalSessionCallbacks) {
        // Removal is by hashCode only, so any object whose hash matches a registered callback
        // removes it.
        if (listeners.containsKey(listener.hashCode())) {
            listeners.remove(listener.hashCode())
        }
    }
}
