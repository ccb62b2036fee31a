package app.notify

/**
 * The name the action handler uses for PushAnalyticsManager.
 */
typealias PushCampaignLogger = PushAnalyticsManager
