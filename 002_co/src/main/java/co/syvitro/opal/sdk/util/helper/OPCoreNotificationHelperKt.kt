/*
 * Extension helpers on Context read notification state through NotificationManagerCompat,
 * combining the app-wide switch with one channel's importance. Missing information counts as
 * enabled: before Android O, for a channel that does not exist, or when areNotificationsEnabled
 * catches any Throwable. The no-argument forms use OPCoreNotificationHelper.channelId.
 */
@file:JvmName("OPCoreNotificationHelperKt")

package co.syvitro.opal.sdk.util.helper

import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationManagerCompat

@get:Keep
val Context.notificationManager: NotificationManagerCompat
    get() {
        return NotificationManagerCompat.from(this)
    }

@Keep
fun Context.isNotificationChannelEnabled(channelId: String): Boolean {
    val notificationManager: NotificationManagerCompat = notificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A missing channel yields null, and null != IMPORTANCE_NONE is true, so only a channel
        // explicitly set to IMPORTANCE_NONE reports false.
        return notificationManager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    return true
}

@get:Keep
val Context.isNotificationChannelEnabled: Boolean
    get() {
        return isNotificationChannelEnabled(OPCoreNotificationHelper.channelId)
    }

@get:Keep
val Context.isNotificationPermissionGranted: Boolean
    get() {
        return notificationManager.areNotificationsEnabled()
    }

@Keep
fun Context.areNotificationsEnabled(channelId: String?): Boolean {
    try {
        var areNotificationsEnabled = true
        // The app-wide switch is checked first, so a disabled app returns false whatever the
        // channel state.
        if (!notificationManager.areNotificationsEnabled()) {
            return false
        }

        if (channelId == null) return areNotificationsEnabled

        // Check if the notification channel is enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {
                areNotificationsEnabled = true
            } else {
                areNotificationsEnabled = isNotificationChannelEnabled(channelId)
            }
        }

        return areNotificationsEnabled
    } catch (throwable: Throwable) {
        Logger.internal().e("areNotificationsEnabled", throwable.message ?: "")
        return true
    }
}

@Keep
fun Context.areNotificationsEnabled(): Boolean {
    return areNotificationsEnabled(OPCoreNotificationHelper.channelId)
}
