package co.syvitro.opal.sdk.lifecycle

/**
 * An implementable interface used to listen until Activities are started, resumed & stopped
 *
 * @see TBOpalActivityLifecycleCallbacks
 */
interface TBOpalActivityLifecycleInterface {

    /**
     * Called when an activity is started in an application
     *
     * @param opLifecycle The [TBOpalLifecycleObj] representing the Activity that was started
     */
    fun onActivityStarted(opLifecycle: TBOpalLifecycleObj)

    /**
     * Called when an activity is resumed
     *
     * @param opLifecycle The [TBOpalLifecycleObj] representing the Activity that was resumed
     */
    fun onActivityResumed(opLifecycle: TBOpalLifecycleObj)

    /**
     * Called when an activity is stopped
     *
     * @param opLifecycle The [TBOpalLifecycleObj] representing the Activity that was stopped
     */
    fun onActivityStopped(opLifecycle: TBOpalLifecycleObj)
}
