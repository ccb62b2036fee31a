package co.syvitro.opal.sdk.kit.iface

import co.syvitro.opal.sdk.notification.OPBaseNotification

/**
 * Interface for kits that contain support for Push Messaging
 *
 * @see BaseKitInterface
 */
interface PushInterface : BaseKitInterface {

    /**
     * @return If Push Messaging is enabled or disabled
     */
    val isPushEnabled: Boolean

    /**
     * @return The sender ID used for the push service, if any
     */
    val senderId: String?

    /**
     * Update the In-App inbox with the latest push messages
     */
    fun fetchInboxInternal()

    /**
     * Update the number of unread In-App inbox messages
     */
    fun notifyUnreadCount()

    /**
     * Enable Push Messaging
     */
    fun enablePushMessaging()

    /**
     * Disable Push Messaging
     */
    fun disablePushMessaging()

    /**
     * Dismiss any push notification for this user
     */
    fun dismissNotificationsForUser(user: String)

    /**
     * Register for push messaging
     */
    fun registerForPushMessaging(force: Boolean)

    /**
     * Handle any push notifications that require it
     *
     * @param opBaseNotification Wrapper class to send to push notifications if they require notification data
     */
    fun handleNotification(opBaseNotification: OPBaseNotification)
}
