package co.syvitro.opal.sdk.push.inbox

import co.syvitro.opal.sdk.model.error.OpalError
import java.util.Vector

/**
 * Observable class for the inbox observers
 */
open class TBOpalInboxObservable {

    /* Has the data changed */
    private var hasChanged: Boolean = false

    /* The Vector of Observers */
    private val observers: Vector<OpalInboxObserver> = Vector()

    /**
     * To Add an Observer
     */
    @Synchronized
    fun addObserver(o: OpalInboxObserver?) {
        // Null is rejected with NullPointerException; adding the same observer twice has no
        // effect, so it is notified once.
        if (o == null)
            throw NullPointerException()
        if (!observers.contains(o)) {
            observers.addElement(o)
        }
    }

    /**
     * To remove an Observer
     */
    @Synchronized
    fun deleteObserver(o: OpalInboxObserver) {
        observers.removeElement(o)
    }

    /**
     * Will Notify the Observer that there is new data
     */
    fun notifyObservers(arg: Long) {
        // Observers are called after the lock is released, from the last added to the first.
        var arrLocal: Array<Any?>

        synchronized(this) {
            /* We don't want the Observer doing callbacks into
             * arbitrary code while holding its own Monitor.
             * The code where we extract each Observable from
             * the Vector and store the state of the
             * Observer needs synchronization, but notifying
             * observers does not (should not).  The worst
             * result of any potential race-condition here is
             * that:
             * 1) a newly-added Observer will miss a
             * notification in progress
             * 2) a recently unregistered Observer will be
             * wrongly notified when it doesn't care
             */

            if (!hasChanged)
                // Without a preceding setHasChanged nothing is delivered; each setHasChanged
                // allows exactly one delivery.
                return

            arrLocal = observers.toTypedArray()
            clearChanged()
        }

        var i = arrLocal.size - 1
        while (i >= 0) {
            val o = arrLocal[i] as OpalInboxObserver
            // Assumes this observable is OpalInbox; any other subclass fails this cast with
            // ClassCastException.
            o.onInboxUpdate((this as OpalInbox).inboxMessages, arg, null )
            i--
        }
    }

    /**
     * Will Notify the Observer that there is new data
     */
    fun notifyObservers(error: OpalError) {
        var arrLocal: Array<Any?>

        synchronized(this) {
            if (!hasChanged)
                return

            arrLocal = observers.toTypedArray()
            clearChanged()
        }

        var i = arrLocal.size - 1
        while (i >= 0) {
            val o = arrLocal[i] as OpalInboxObserver
            // Errors are reported with the current cached list and an unread count of 0.
            o.onInboxUpdate((this as OpalInbox).inboxMessages, 0, error)
            i--
        }

    }

    /**
     * Will mark this Observable as Changed
     */
    @Synchronized
    fun setHasChanged() {
        hasChanged = true
    }

    /**
     * Will reset the Obeervable state
     */
    @Synchronized
    fun clearChanged() {
        hasChanged = false
    }

    /**
     *
     *
     * Simply the number of observers for that observable
     *
     *
     */
    @Synchronized
    fun countObservers(): Int {
        return observers.size
    }

}
