/*
 * Holds the names of the internal database's tables and of their columns as compile-time string
 * constants, read through the interface name, for example Tables.TABLE_EVENT. The first block
 * names the tables, and each later block names the columns of one table, with its constants
 * prefixed by that table's name. The same string often appears under several prefixes, such as
 * "serverStatus", "campaignID" or "applicationID", because a column name only has to be unique
 * within its own table. These are const vals, so the compiler copies each value into the code that
 * reads it, and a changed value reaches other compiled code only once that code is recompiled.
 */
package co.syvitro.opal.sdk.database

import androidx.annotation.Keep

/**
 * Contains contants information about the tables used within the internal database object
 *
 */
interface Tables {
    /**
     * The androidx Keep annotation asks the code shrinker to leave this companion object and its
     * members in place rather than remove or rename them in a shrunk build.
     */
    @Keep
    companion object {
        /**
         * Table names. Each block of column constants below uses one of these as its prefix. The
         * Inbox table has no column constants in this object, and PushCampaign has only one.
         */
        const val TABLE_APPLICATION = "Application"
        const val TABLE_EVENT = "Event"
        const val TABLE_PREFERENCES = "Preferences"
        const val TABLE_PUSHCAMPAIGN = "PushCampaign"
        const val TABLE_PUSHGATEWAY = "PushGateway"
        const val TABLE_USER = "User"
        const val TABLE_INBOX = "Inbox"
        const val TABLE_INBOXITEM = "InboxItem"
        const val TABLE_SESSION = "Session"
        const val TABLE_DEVICE = "Device"
        const val TABLE_SERVERSTATUS = "ServerStatus"
        const val TABLE_PLACESCONFIG = "PlacesConfig"
        const val TABLE_PLACE = "Place"
        const val TABLE_MESSAGING_TOKEN = "MessagingToken"
        const val TABLE_INAPP_CONFIG = "InAppConfig"
        const val TABLE_INAPP_CAMPAIGN = "InAppCampaign"
        /**
         * ID is the only column constant without a table prefix, and its value is the only column
         * value that starts with an upper-case letter.
         */
        const val ID = "Id"
        /**
         * Columns of the Application table. Several values here, such as "device", "preferences"
         * and "pushGateway", are also used as column names in other tables, like EVENT_DEVICE.
         */
        const val APPLICATION_ACTIVE_USER = "activeUser"
        const val APPLICATION_KEY = "applicationKey"
        const val APPLICATION_SECRET = "applicationSecret"
        const val APPLICATION_DEVICE = "device"
        const val APPLICATION_IN_PRODUCTION = "inProduction"
        const val APPLICATION_LAST_ACCESSED = "lastAccessed"
        const val APPLICATION_PREFERENCES = "preferences"
        const val APPLICATION_PUSH_GATEWAY = "pushGateway"
        const val APPLICATION_ENVIRONMENT = "environment"
        const val APPLICATION_PLACES_CONFIG = "placesConfig"
        const val APPLICATION_IN_APP_CONFIG = "inAppConfig"
        const val APPLICATION_MESSAGING_TOKEN = "messagingToken"
        /**
         * Columns of the Event table. The column name is the constant's value, not its name, so
         * EVENT_SESSION_SEQUENCE names the column "sequence".
         */
        const val EVENT_ACTION = "action"
        const val EVENT_CAMPAIGN_ID = "campaignID"
        const val EVENT_DEVICE = "device"
        const val EVENT_DURATION = "duration"
        const val EVENT_EXTRA = "extra"
        const val EVENT_SERVER_STATUS = "serverStatus"
        const val EVENT_TIMESTAMP = "timestamp"
        const val EVENT_USER = "user"
        /**
         * EVENT_UTC_OFFSET holds "utcoffset" while DEVICE_UTC_OFFSET holds "utcOffset". These are
         * different strings, so each must stay paired with its own table.
         */
        const val EVENT_UTC_OFFSET = "utcoffset"
        const val EVENT_SESSION = "session"
        const val EVENT_SESSION_SEQUENCE = "sequence"
        const val EVENT_SESSION_ID = "sessionId"
        const val EVENT_EVENT_ID = "event_id"
        const val EVENT_CATEGORY = "category"
        const val EVENT_TYPE = "type"
        /**
         * Columns of the Preferences table. Callers reach them through the PREFEERNCES prefix
         * exactly as it is spelled here.
         */
        const val PREFEERNCES_SERVER_STATUS = "serverStatus"
        const val PREFEERNCES_TAGS = "tags"
        const val PUSH_CAMPAIGN_CAMPAIGN_ID = "campaignID"
        const val PUSH_GATEWAY_APP_BUILD = "appBuild"
        const val PUSH_GATEWAY_APP_ID = "applicationID"
        const val PUSH_GATEWAY_SENDER_ID = "gcmSenderID"
        const val PUSH_GATEWAY_OS_VERSION = "osVersion"
        const val PUSH_GATEWAY_REGISTRATION_ID = "registrationID"
        const val PUSH_GATEWAY_SERVER_STATUS = "serverStatus"
        const val PUSH_GATEWAY_SHOULD_RECEIVE_PUSH_MESSAGES = "shouldReceivePushMessages"
        const val PUSH_GATEWAY_DEVICE_STATUS = "deviceStatus"
        /**
         * Columns of the InboxItem table, the largest block. Its timestamps createdAt, deletedAt,
         * expiresAt and readAt are separate columns of this one table.
         */
        const val INBOX_ITEM_CAMPAIGN_ID = "campaignID"
        const val INBOX_ITEM_CREATED_AT = "createdAt"
        const val INBOX_ITEM_DELETED_AT = "deletedAt"
        const val INBOX_ITEM_DEVICE = "device"
        const val INBOX_ITEM_EXPIRES_AT = "expiresAt"
        const val INBOX_ITEM_EXTRA = "extra"
        const val INBOX_ITEM_IMAGE = "image"
        const val INBOX_ITEM_READ_AT = "readAt"
        const val INBOX_ITEM_SERVER_STATUS = "serverStatus"
        const val INBOX_ITEM_TAG = "tag"
        const val INBOX_ITEM_TEXT = "text"
        const val INBOX_ITEM_TITLE = "title"
        const val INBOX_ITEM_URL = "url"
        const val INBOX_ITEM_USER = "user"
        const val INBOX_ITEM_CATEGORY = "category"
        const val INBOX_ITEM_ACTION_TYPE = "actionType"
        const val INBOX_ITEM_ACTION = "action"
        const val INBOX_ITEM_NOTIFICATION_TYPE = "notificationType"
        /**
         * Columns of the Session table. SESSION_CREATED_AT shares "createdAt" with
         * INBOX_ITEM_CREATED_AT and DEVICE_CREATED_AT.
         */
        const val SESSION_CREATED_AT = "createdAt"
        const val SESSION_PAUSED_AT = "pausedAt"
        const val SESSION_SERIAL_NUMBER = "serialNumber"
        const val SESSION_SESSION_ID = "sessionId"
        /**
         * Columns of the User table. USER_LAST_INBOX_ACCESS and DEVICE_LAST_INBOX_ACCESS both hold
         * "lastInboxAccess", one in each of their own tables.
         */
        const val USER_APPLICATION_ID = "applicationID"
        const val USER_LAST_INBOX_ACCESS = "lastInboxAccess"
        const val USER_SERVER_STATUS = "serverStatus"
        const val USER_ID = "userID"
        const val USER_IS_DEFAULT = "isDefault"
        /**
         * Columns of the Device table. Here too the column names come from the values, for example
         * DEVICE_MANUFACTURER names the column "deviceManufacturer".
         */
        const val DEVICE_ADVERTISING_ID = "advertisingID"
        const val DEVICE_ANDROID_ID = "androidID"
        const val DEVICE_APP_BUILD = "appBuild"
        const val DEVICE_APP_PACKAGE = "appPackage"
        const val DEVICE_APP_VERSION = "appVersion"
        const val DEVICE_COUNTRY_CODE = "countryCode"
        const val DEVICE_MANUFACTURER = "deviceManufacturer"
        const val DEVICE_MODEL = "deviceModel"
        const val DEVICE_TYPE = "deviceType"
        const val DEVICE_ENTITY_ID = "entityID"
        const val DEVICE_IMEI = "imei"
        const val DEVICE_IS_ROOTED = "isRooted"
        const val DEVICE_LANGUAGE = "language"
        const val DEVICE_LAST_INBOX_ACCESS = "lastInboxAccess"
        const val DEVICE_NETWORK_OPERATOR = "networkOperator"
        const val DEVICE_OS_SYSTEM_API_LEVEL = "operatingSystemAPILevel"
        const val DEVICE_OS_VERSION = "osVersion"
        const val DEVICE_REGION = "region"
        const val DEVICE_SCREEN_DENSITY = "screenDensity"
        const val DEVICE_SCREEN_HEIGHT = "screenHeight"
        const val DEVICE_SCREEN_WIDTH = "screenWidth"
        const val DEVICE_SDK_VERSION = "sdkVersion"
        const val DEVICE_SERVER_STATUS = "serverStatus"
        const val DEVICE_UTC_OFFSET = "utcOffset"
        const val DEVICE_CREATED_AT = "createdAt"
        /**
         * Columns of the ServerStatus table itself. The *_SERVER_STATUS constants in the other
         * blocks all hold "serverStatus" and name a column in those tables, not one of these.
         */
        const val SERVER_STATUS_ERROR_COUNTER = "errorCounter"
        const val SERVER_STATUS_LAST_UPDATED = "lastUpdated"
        const val SERVER_STATUS_PARENT_ID = "parendID"
        const val SERVER_STATUS_PARENT_TYPE = "parentType"
        const val SERVER_STATUS_STATUS = "status"
        /**
         * Columns of the PlacesConfig table. It shares applicationID, status, serverStatus, etag
         * and lastModified with the InAppConfig block and adds previousStatus.
         */
        const val PLACES_CONFIG_APP_ID = "applicationID"
        const val PLACES_CONFIG_STATUS = "status"
        const val PLACES_CONFIG_PREVIOUS_STATUS = "previousStatus"
        const val PLACES_CONFIG_SERVER_STATUS = "serverStatus"
        const val PLACES_CONFIG_ETAG = "etag"
        const val PLACES_CONFIG_LAST_MODIFIED = "lastModified"
        /**
         * Columns of the Place table. PLACE_ID holds "placeID", a different column from the
         * unprefixed ID.
         */
        const val PLACE_ID = "placeID"
        const val PLACE_APP_ID = "applicationID"
        const val PLACE_RADIUS = "radius"
        const val PLACE_LATITUDE = "latitude"
        const val PLACE_LONGITUDE = "longitude"
        const val PLACE_TRANSITION_TYPE = "transitionType"
        const val PLACE_REGISTERED = "registered"
        /**
         * Columns of the MessagingToken table.
         */
        const val MESSAGING_TOKEN_TOKEN = "token"
        const val MESSAGING_TOKEN_SERVER_STATUS = "serverStatus"
        /**
         * Columns of the InAppConfig table, with the same five values as the matching PlacesConfig
         * constants.
         */
        const val INAPP_CONFIG_APPLICATION_ID = "applicationID"
        const val INAPP_CONFIG_STATUS = "status"
        const val INAPP_CONFIG_SERVER_STATUS = "serverStatus"
        const val INAPP_CONFIG_ETAG = "etag"
        const val INAPP_CONFIG_LAST_MODIFIED = "lastModified"
        /**
         * Columns of the InAppCampaign table. INAPP_CAMPAIGN_CONFIG_ID holds "inAppConfigID",
         * which is a different string from every INAPP_CONFIG_ value.
         */
        const val INAPP_CAMPAIGN_CAMPAIGN_ID = "campaignID"
        const val INAPP_CAMPAIGN_CONFIG_ID = "inAppConfigID"
        const val INAPP_CAMPAIGN_CAMPAIGN_LAST_PRESENTATION = "lastPresentation"
        const val INAPP_CAMPAIGN_CAMPAIGN_PRESENTATION_COUNT = "presentationCount"
    }
}
