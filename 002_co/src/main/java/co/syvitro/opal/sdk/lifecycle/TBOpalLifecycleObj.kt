/*
 * Snapshots an Activity's hash code, class name and whether its intent has the launcher category,
 * plus session flags callers may set.
 */
package co.syvitro.opal.sdk.lifecycle

import android.app.Activity
import android.content.Intent
import androidx.annotation.Keep

/**
 * Wrapper class that contains information about Activity lifecycle events
 */
@Keep
class TBOpalLifecycleObj(activity: Activity) {

    val activityName: String?
    val hashCode: Int
    val isLauncher: Boolean
    /**
     * Set true by the lifecycle callbacks when this start opens a new session.
     */
    var isAppOpen = false
    var isAppClose = false

    init {
        hashCode = activity.hashCode()
        activityName = activity.javaClass.canonicalName
        val intent = activity.intent
        // Yields false if the intent or its category set is null.
        isLauncher = (intent != null && intent.categories != null
                && intent.categories.contains(Intent.CATEGORY_LAUNCHER))
    }
}
