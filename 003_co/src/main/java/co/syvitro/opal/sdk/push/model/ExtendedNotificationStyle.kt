/*
 * Holds the notification style value used when a push payload gives no
 * extended_notification_style.
 */
package co.syvitro.opal.sdk.push.model

object ExtendedNotificationStyle {
    const val DEFAULT_STYLE = 1
}
