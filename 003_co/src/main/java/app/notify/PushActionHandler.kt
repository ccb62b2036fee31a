package app.notify

/**
 * The name the notification activity, the rich push screen and the inbox use for ActionHandler.
 */
typealias PushActionHandler = ActionHandler
