package co.syvitro.opal.sdk.kit.iface

import co.syvitro.opal.sdk.notification.OPBaseNotification

/**
 * Interface for kits that contain support for In-App messaging
 *
 * @see BaseKitInterface
 */
interface InAppInterface : BaseKitInterface {

    /**
     * @return If In-App Messaging is enabled or disabled
     */
    val isEnabled: Boolean

    /**
     * Handle app-opens & other events that trigger in-app messages
     *
     * @param screen The screen that was opened by the user
     */
    fun triggerScreen(screen: String)

    /**
     * A custom event triggered for firing in-app messages
     * Can also receive event data
     *
     * @param action    The trigger event
     * @param extraData The key/value data related to the event
     */
    fun triggerEvent(action: String, extraData: HashMap<String, Any>?)

    /**
     * Trigger a specific in-app message
     *
     * @param extraData The key/value data related to the trigger
     */
    fun triggerInApp(extraData: HashMap<String, Any>)

    /**
     * Handle any In-App messages that require it
     *
     * @param opBaseNotification Wrapper class to send to In-App messages if they require notification data
     */
    fun handleNotification(opBaseNotification: OPBaseNotification)
}
