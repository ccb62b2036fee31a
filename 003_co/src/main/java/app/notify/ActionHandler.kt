/*
 * Turns a tap on a push campaign into an action: it records the open, marks inbox items read, and
 * then either starts an activity or returns a parsed deep link. A handler is built from explicit
 * values or from the tapped Intent's extras, and processAction is the entry point. processAction
 * chooses by op_action_type between opening the app, opening a rich page and handling a URI
 * through handleUri. handleUri parses with DeepLinkParser, logs custom actions and dispatches on
 * the scheme to companion helpers that start dialer, SMS, store, map or viewer activities. When no
 * activity is found, those helpers fall back to restartApp or a store page. pendingIntent is
 * shared state: init creates it, the secondary constructor extends it, processAction replaces it,
 * and actionDeepLink reuses it.
 */
package app.notify

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.notification.NotificationType
import co.syvitro.opal.sdk.push.OpalPush
import co.syvitro.opal.sdk.push.inbox.InboxManager
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import co.syvitro.opal.sdk.util.PushStatics.EVENT_TYPE
import co.syvitro.opal.sdk.util.PushStatics.PUSH_CAMPAIGN_ORIGIN
import co.syvitro.opal.sdk.util.helper.Logger
import co.syvitro.opal.sdk.util.helper.UtilitiesHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * The primary constructor takes a campaign's values directly; with no intent and actionType 0,
 * processAction treats url itself as the target.
 */
class ActionHandler(val context: Context?, val url: String?, val campaignID: String, val origin: PUSH_CAMPAIGN_ORIGIN, val notificationType: String?) {
    var intent: Intent? = null
    var inboxItemId: Long? = null
    var actionType: Int = 0
    var action: String? = null
    var user: String? = null
    var extras: String? = null
    var inbox: Boolean = false
    var opRead: Boolean = false
    var pendingIntent: Intent? = null

    /**
     * Reads everything from the tapped intent. notification_id must be present for the !! to pass,
     * and opal_source must cast to PUSH_CAMPAIGN_ORIGIN.
     */
    constructor(context: Context, intent: Intent) : this(context, intent.getStringExtra("url"), intent.getStringExtra("notification_id")!!,
      intent.getSerializableExtra("opal_source") as PUSH_CAMPAIGN_ORIGIN,
      intent.getStringExtra("notification_type")) {
        this.intent = intent
        // getLongExtra yields -1 when there is no Id extra, so inboxItemId is never null for an
        // intent-built handler, and only the inbox flag decides whether the item is looked up.
        inboxItemId = intent.getLongExtra("Id", -1)
        actionType = intent.getIntExtra("op_action_type", 0)
        action = intent.getStringExtra("op_action")
        user = intent.getStringExtra("user")
        extras = intent.getStringExtra("extras")
        inbox = intent.getBooleanExtra("inbox", false)
        opRead = intent.getBooleanExtra("op_read", false)
        if (!extras.isNullOrBlank()) {
            // The init block runs as part of the primary constructor before this body, so
            // pendingIntent is already a fresh Intent here and the extras do attach.
            pendingIntent?.putExtra(OpalPush.PUSH_EXTRA_DATA, extras)
        }
    }

    /**
     * Runs after the property initializers in declaration order, so it replaces the null assigned
     * to pendingIntent above.
     */
    init {
        pendingIntent = Intent()
    }

    /**
     * Returns a DeepLinkParser only from the url path or from a type 4 action with a valid parser;
     * in every other case it launches pendingIntent when one exists and returns null.
     */
    fun processAction(): DeepLinkParser? {
        (TBOpalKit.getKitByName(TBOpalKit.KIT_ANALYTICS) as AnalyticsInterface?)?.let {
            if (it.isAvailable) {
                it.addCampaignId(campaignID)
            }
        }

        // Without a launching intent or an action type the url itself is handled
        if (intent == null && actionType == 0 && UtilitiesHelper.isNotEmpty(url)) {
            // Returns the parser whether valid or not, skipping inbox marking and the final
            // launch; handleUri may already have started an activity.
            return handleUri(pendingIntent!!, url!!)
        }

        if (inbox && inboxItemId != null) {
            val inboxItem = InboxItem.getInboxItem(inboxItemId!!)
            // Marks the item read only when the server has not confirmed it or it has no local
            // read time, so already-read items make no extra call; serverStatus must be non-null.
            if (inboxItem != null && (inboxItem.serverStatus!!.isFalse || inboxItem.readAt == 0L)) {
                InboxManager.getInstance().readInboxItem(inboxItemId!!)
            }
        }

        // Only types 1 to 4 are dispatched here; any other value, including 0 from an intent,
        // falls to the else branch and opens url as a rich page.
        if (actionTypes.contains(actionType)) {
            when (actionType) {
                1 -> {
                    pendingIntent = getNotificationIntent()
                }
                // Both types open the action string in the rich message activity; an empty action
                // falls back as buildRichIntent describes.
                2,
                3,
                -> {
                    logCampaignOpen()
                    pendingIntent = buildRichIntent(pendingIntent, action)
                }
                4 -> {
                    // handleUri may itself start an activity, for example the dialer. A valid
                    // parser goes back to the caller and skips the launch below, while an invalid
                    // one falls back to the app launch intent. Invalid parsers come from no
                    // scheme, an anchor, a url inside the rich activity, or a failed deep link.
                    val parser = handleUri(pendingIntent!!, action)
                    if (parser != null && parser.isValid) {
                        logCampaignOpen()
                        return parser
                    } else {
                        pendingIntent = getNotificationIntent()
                    }
                }
                else -> {
                    pendingIntent = getNotificationIntent()
                }
            }
        } else {
            logCampaignOpen()
            pendingIntent = buildRichIntent(pendingIntent, url)
        }

        // Null when the origin is not NOTIFICATION and there was no rich URL, in which case
        // nothing is started.
        if (pendingIntent != null) {
            launchIntent(pendingIntent!!)
        }
        return null
    }

    fun launchIntent(pendingIntent: Intent) {
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Outside the inbox the activity is reused when on top and kept out of recents
        if (!inbox) {
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        // A new millisecond string as the action makes each launched intent differ from the
        // previous one, even when the target is the same.
        pendingIntent.action = System.currentTimeMillis().toString()
        pendingIntent.putExtra("notification_id", campaignID)
        pendingIntent.putExtra("user", user)
        // Starts from Opal.ctx rather than the context field, so it works even when context is
        // null.
        Opal.ctx!!.startActivity(pendingIntent)
    }

    private fun getNotificationIntent(): Intent? {
        // opRead suppresses the open event for messages already read.
        if (!opRead) logCampaignOpen()
        // Only notification origins get the app's launch intent, carrying extras; other origins
        // get null, so processAction starts nothing.
        if (origin == PUSH_CAMPAIGN_ORIGIN.NOTIFICATION) {
            val intent = Opal.ctx!!.packageManager.getLaunchIntentForPackage(Opal.ctx!!.packageName)
            if (intent != null) {
                if (!extras.isNullOrBlank()) {
                    intent.putExtra(OpalPush.PUSH_EXTRA_DATA, extras)
                }
                return intent
            }
        }
        return null
    }

    /**
     * Points the intent at the rich message activity for a non-empty richUrl. Without a
     * richUrl, notifications fall back to the app's launch intent and other origins get null.
     */
    private fun buildRichIntent(intent: Intent?, richUrl: String?): Intent? {
        // Reuses and mutates the given intent, which must be non-null whenever richUrl is
        // non-empty.
        return if (!UtilitiesHelper.isEmpty(richUrl)) {
            intent!!.setClass(Opal.ctx!!, OpalRichPushMessageActivity::class.java)
            intent.putExtra("url", richUrl)
            intent.putExtra("origin", origin)
            intent.putExtra("notification_type", notificationType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        } else if (origin == PUSH_CAMPAIGN_ORIGIN.NOTIFICATION) {
            Opal.ctx!!.packageManager
              .getLaunchIntentForPackage(Opal.ctx!!.packageName)
        } else {
            null
        }
    }

    /**
     * Maps the notificationType string through NotificationType.fromValue; a null type is sent as
     * null.
     */
    private fun logCampaignOpen() {
        RequestManager.getInstance()
          .logSystemPushCampaignEvent(EVENT_TYPE.ANALYTICS_PUSH_CAMPAIGN_OPEN,
            origin,
            campaignID, notificationType?.let { NotificationType.fromValue(it) })
    }

    /**
     * Parses a Uri, logs its custom action and performs the action of its scheme
     * @param uri the Uri to parse
     * @return the parser marked valid when the action was handled, or null without a uri
     */
    fun handleUri(intent: Intent?, uri: String?): DeepLinkParser? {
        if (uri == null) return null
        val parser = DeepLinkParser(uri)
        val value = parser.value
        val action = parser.action
        val scheme = parser.scheme
        Logger.internal().d(TAG, "Uri scheme: $scheme")
        Logger.internal().d(TAG, "Uri value: $value")
        Logger.internal().d(TAG, "Uri action: $action")

        // Only URIs whose parser yields an action are logged as a custom campaign, with the scheme
        // and value in the payload.
        if (!UtilitiesHelper.isEmpty(action)) {
            val campaignData = JSONObject()
            try {
                campaignData.put("opal_scheme", scheme)
                campaignData.put("opal_value", value)
            } catch (je: JSONException) {
                je.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            PushAnalyticsManager.getInstance()
              .logCustomPushCampaign(action!!, campaignData, campaignID,
                notificationType?.let { NotificationType.fromValue(it) })
        }

        // tel, url and sms are compared ignoring case; every other scheme must match exactly.
        if (scheme == null) {
            parser.isValid = false
        } else if (scheme.equals("tel", ignoreCase = true)) {
            actionTelephone(scheme, value!!)
            parser.isValid = true
        } else if (scheme.equals("url", ignoreCase = true)) {
            // Inside the rich activity a url is left to the caller and reported invalid, rather
            // than opening another rich activity.
            if (context is OpalRichPushMessageActivity) {
                parser.isValid = false
            } else {
                // Needs a non-empty value or a NOTIFICATION origin, because a null result fails
                // the !!.
                val rIntent = buildRichIntent(intent, value)!!
                launchIntent(rIntent)
                parser.isValid = true
            }
        } else if (scheme.equals("sms", ignoreCase = true)) {
            actionSms(scheme, value!!)
            parser.isValid = true
        } else if (scheme == "google_play") {
            actionGooglePlay(value!!)
            parser.isValid = true
        } else if (scheme == "appstore") {
            actionAppStore(intent, value!!)
            parser.isValid = true
        } else if (scheme == "map") {
            actionMaps(value!!)
            parser.isValid = true
        } else if (scheme == "spotify") {
            actionSpotify(value!!)
            parser.isValid = true
        } else if (scheme == "youtube") {
            actionYouTube(value!!)
            parser.isValid = true
        } else if (scheme == "imdb") {
            actionImdb(value!!)
            parser.isValid = true
        } else if (scheme == "anchor") {
            // Anchors are only logged and reported invalid, so a type 4 action then falls back to
            // opening the app.
            actionAnchor(value!!)
            parser.isValid = false
        } else if (scheme == "OP" + TBOpalManager.getInstance().currentApplication.applicationKey) {
            actionDeepLink(scheme, value!!)
            parser.isValid = true
        } else {
            // actionDeepLink catches its own failures and restarts the app, so this catch sees
            // only a null value failing the !!.
            try {
                actionDeepLink(scheme, value!!)
                parser.isValid = true
            } catch (e: Exception) {
                parser.isValid = false
            }
        }
        return parser
    }

    private fun actionAppStore(intent: Intent?, value: String) {
        Logger.internal().d(TAG, "actionAppStore: $value")

        try {
            val rIntent = buildRichIntent(intent, "https://itunes.apple.com/app/$value?mt=8")!!
            launchIntent(rIntent)
        } catch (e: ActivityNotFoundException) {
            restartApp()
        }
    }

    private fun actionDeepLink(scheme: String?, value: String) {
        Logger.internal().d(TAG, "actionDeepLink: $value")

        try {
            pendingIntent?.action = Intent.ACTION_VIEW
            pendingIntent?.data = Uri.parse("${scheme}://deeplink/$value")
            // A context that is not an Activity needs NEW_TASK to start an activity; with a null
            // context nothing is started and no exception is thrown.
            if (context != null && context !is Activity) {
                pendingIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(pendingIntent)
        } catch (e: Exception) {
            //Restart application
            restartApp()
        }
    }

    companion object {

        private val TAG = ActionHandler::class.java.simpleName
        /**
         * The action types processAction dispatches on; values outside it are treated as a rich
         * URL.
         */
        private val actionTypes = ArrayList<Int>()
        /**
         * The types that also act from the inbox, exposed through ACTIONABLE_TYPES.
         */
        private val richActionTypes = ArrayList<Int>()

        /**
         * The action types that do something from the inbox too (2, 3 and 4); type 1 only opens the
         * app from a notification.
         */
        internal val ACTIONABLE_TYPES: List<Int>
            get() = richActionTypes

        init {
            actionTypes.add(1) // APP
            actionTypes.add(2) // IN_APP_BROWSER
            actionTypes.add(3) // RICH
            actionTypes.add(4) // GENERIC_URI

            richActionTypes.add(2)
            richActionTypes.add(3)
            richActionTypes.add(4)
        }

        private fun actionTelephone(scheme: String?, value: String) {
            Logger.internal().d(TAG, "actionTelephone: $value")

            try {
                // ACTION_DIAL opens the dialer prefilled with the number rather than calling it;
                // "tel" and "123" give tel:123.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("$scheme:$value")
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                restartApp()
            }
        }

        private fun actionSms(scheme: String?, value: String) {
            Logger.internal().d(TAG, "actionSMS: $value")
            try {
                // Views an sms: URI built the same way, for example sms:123, so a messaging app
                // opens with the recipient set.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("$scheme:$value")
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                restartApp()
            }
        }

        private fun actionGooglePlay(value: String) {
            Logger.internal().d(TAG, "actionGooglePlay: $value")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Opens the store listing for the package id in value through the market: scheme.
                intent.data = Uri.parse("market://details?id=$value")
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                restartApp()
            }
        }

        private fun actionSpotify(value: String) {
            Logger.internal().d(TAG, "actionSpotify: $value")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // Value is used as the whole URI; if no app handles it, the store page of the
                // fallback package opens instead.
                intent.data = Uri.parse(value)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                actionGooglePlay("com.spotify.mobile.android.ui")
            }
        }

        private fun actionMaps(value: String) {
            Logger.internal().d(TAG, "actionMaps: $value")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Value becomes the daddr destination of a maps directions URL.
                intent.data = Uri.parse("https://maps.google.com/maps?daddr=$value")
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                restartApp()
            }
        }

        private fun actionYouTube(value: String) {
            Logger.internal().d(TAG, "actionYouTube: $value")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("https://www.youtube.com/watch?v=$value")
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                restartApp()
            }
        }

        private fun actionImdb(value: String) {
            Logger.internal().d(TAG, "actionIMDB: $value")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Value is used as the whole URI; if no app handles it, the store page of the
                // fallback package opens instead.
                intent.data = Uri.parse(value)
                Opal.ctx!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                actionGooglePlay("com.imdb.mobile")
            }
        }

        private fun actionAnchor(value: String) {
            // Anchors are only logged here
            Logger.internal().d(TAG, "actionAnchor: $value")
        }

        private fun restartApp() {
            val launchIntent = Opal.ctx!!.packageManager
              .getLaunchIntentForPackage(Opal.ctx!!.packageName)!!
            // makeRestartActivityTask clears the task and starts the launcher activity fresh; the
            // app must have a launch intent or the !! throws.
            val mainIntent = Intent.makeRestartActivityTask(launchIntent.component)
            Opal.ctx!!.startActivity(mainIntent)
        }
    }
}
