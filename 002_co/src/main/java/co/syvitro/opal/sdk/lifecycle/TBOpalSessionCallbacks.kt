package co.syvitro.opal.sdk.lifecycle

/**
 * Interface for classes that might want to handle app session events.
 *
 * @see TBOpalSession
 */
interface TBOpalSessionCallbacks {

    /**
     * Called every time a new session is created. Sessions can be created multiple times if there's a long delay
     * between the onActivityStopped event for the current session and the onActivityStarted event for a next activity.
     *
     * @param sessionID The session ID from TBOpalSession at the time the session was initialized.
     */
    fun onSessionCreated(sessionID: String)

    /**
     * Called every time the current session is invalidated.
     *
     * @param sessionID The session ID from TBOpalSession at the time the session was initialized.
     */
    fun onSessionInvalidated(sessionID: String)
}
