package co.syvitro.opal.sdk.io

import androidx.annotation.Keep
import co.syvitro.opal.sdk.util.helper.TBOpalConfig

/**
 * Opal SDK end-points utility class.
 */
class EndPoints {

    /**
     * Each URL is built once, when the companion object is first initialised, from
     * TBOpalConfig.BASE_URL as it stands then. A later change to that value never reaches these
     * strings. If BASE_URL is null, the template inserts the text "null" in front of every path.
     */
    @Keep
    companion object {

        /**
         * Opal SDK base-url to access Opal servers according to the Opal account.
         */
        private val BASE_URL: String? = TBOpalConfig.BASE_URL

        /**
         * Backend end-point for initialising Opal SDK.
         */
        internal val INIT_URL: String = "${BASE_URL}android/save/json"

        /**
         * Backend end-point for updating FCM push token.
         */
        internal val UPDATE_FCM_TOKEN_URL: String = "${BASE_URL}android/push/token/update/json"

        /**
         * Backend end-point for registering user preferences.
         */
        internal val REGISTER_PREFERENCES_URL: String = "${BASE_URL}android/preferences/save/json"

        /**
         * Backend end-point for registering user (authenticating) in opal servers.
         */
        internal val LOGIN_USER_URL: String = "${BASE_URL}user/activate/json"

        /**
         * Backend end-point for registering user (authenticating) in opal servers with JSON request body with no user identifiers.
         */
        internal val LOGIN_DEFAULT_USER_URL: String = "${BASE_URL}user/activate-anonymous/json"

        /**
         * Backend end-point for unregistering user (de-authenticating) in opal servers.
         */
        internal val LOGOUT_USER_URL: String = "${BASE_URL}user/deactivate/json"

        /**
         * Backend end-point for fetching a list of inbox messages for current registered user.
         */
        @Keep
        val GET_INBOX_URL: String = "${BASE_URL}inbox/fetch/json"

        /**
         * Backend end-point for marking an UNREAD inbox message to READ.
         */
        @Keep
        val READ_INBOX_ITEM_URL: String = "${BASE_URL}inbox/read/json"

        /**
         * Backed end-point for deleting an inbox message.
         */
        @Keep
        val DELETE_INBOX_ITEM_URL: String = "${BASE_URL}inbox/delete/json"

        /**
         * Backend end-point for reporting a list of events occurred (JSONArray).
         */
        @Keep
        val REPORT_EVENTS_URL: String = "${BASE_URL}events/report/json"

        /**
         * Backend end-point for disabling push messaging.
         */
        @Keep
        val DISABLE_PUSH_MESSAGING_URL: String = "${BASE_URL}android/push/disable/json"

        /**
         * Backend end-point for enabling push messaging.
         */
        @Keep
        val ENABLE_PUSH_MESSAGING_URL: String = "${BASE_URL}android/push/enable/json"

        /**
         * Backend end-point for registering places API request.
         */
        @Keep
        val PLACES_REGISTER_URL: String = "${BASE_URL}android/location/register/json"

        /**
         * Backend end-point for unregistering places API request.
         */
        @Keep
        val PLACES_UNREGISTER_URL: String = "${BASE_URL}android/location/unregister/json"

        /**
         * Backend end-point for reporting geofence.
         */
        @Keep
        val PLACES_REPORT_PLACE_URL: String = "${BASE_URL}events/report-place/json"
    }
}
