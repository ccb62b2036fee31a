package app.notify

import co.syvitro.opal.sdk.push.util.helper.FcmPushHelper

/**
 * The push kit's name for FcmPushHelper: its companion's forceUpdatePushMessagingRegistration,
 * enablePushMessaging and disablePushMessaging.
 */
typealias PushRegistrationManager = FcmPushHelper
