/*
 * Sends Opal push messages through the SDK under Robolectric and checks the results in the
 * notification shade, the inbox, the coroutine flows, broadcasts, started activities and the
 * backend's event log. Each test first calls ready(), which waits for a started SDK with push on
 * and the user opted in. It then builds a RemoteMessage with push() or message() and hands it to
 * receive(), which returns only the notification this call posted for that campaign id. tap() runs
 * a notification's content intent through TBOpalNotificationActivity and returns the next started
 * activity. Campaign ids come from unique(), and each lookup filters by that id, so a test reads
 * only its own events and notifications from the shared backend.
 */
package co.syvitro.opal.sdk.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import app.notify.ActionHandler
import app.notify.DeepLinkParser
import co.syvitro.opal.example.ExampleApplication
import co.syvitro.opal.example.MainActivity
import co.syvitro.opal.sdk.OpalTest
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.fcm.TBOpalFirebaseMessagingService
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import co.syvitro.opal.sdk.util.PushStatics.PUSH_CAMPAIGN_ORIGIN
import co.syvitro.opal.sdk.util.helper.OPCoreNotificationHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.UUID

class PushReceiveTest : OpalTest() {

    /**
     * The +flags value that every accepted push here carries; the ignored-message test shows that
     * "v2" flags or no flags at all give no notification.
     */
    private val V3 = "[\"v3\"]"
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A getter, so each read takes a fresh list from the shadow manager; receive() compares one
     * read taken before processing with one taken after.
     */
    private val posted get() = manager.allNotifications

    /**
     * "c" followed by the first eight hex characters of a random UUID, for example "c1a2b3c4d".
     * Every check filters by this id, which keeps each test apart from events that other tests
     * leave in the backend.
     */
    private fun unique() = "c" + UUID.randomUUID().toString().take(8)
    /**
     * URL-safe Base64 with padding kept, the form in which the links below carry opal_value.
     */
    private fun b64(s: String) = Base64.getUrlEncoder().encodeToString(s.toByteArray())

    /** The SDK started, push (feature 300) on, the gateway opted in; returns the entity id. */
    private fun ready(): String {
        val entityId = awaitStarted()
        // A lambda, so each call reads currentApplication again; the gateway can still be null
        // right after start.
        val gateway = { TBOpalManager.getInstance().currentApplication.pushGateway }
        // The Boolean from await is asserted, so a condition that never becomes true fails here
        // instead of in a later, less clear step.
        assertTrue(await { ConfigurationManager.getInstance().isFeatureEnabled(300) && gateway() != null })
        // Push is enabled only when the preference is not already true. The next line then waits
        // for the stored preference in either case.
        if (gateway()?.userPreference != true) OpalPush.enablePushMessaging()
        assertTrue(await { gateway()?.userPreference == true })
        return entityId
    }

    /**
     * Data pairs go into the message's data map in order. collapseKey goes through setCollapseKey
     * and does not go into data.
     */
    private fun message(vararg data: Pair<String, String>, collapseKey: String? = null): RemoteMessage =
        RemoteMessage.Builder("id@fcm").apply {
            data.forEach { addData(it.first, it.second) }
            if (collapseKey != null) setCollapseKey(collapseKey)
        }.build()

    /**
     * A complete Opal push: the campaign id under "-", V3 flags, the type, and a title and text
     * made from the id. For example, id "c1234abcd" gives title "T c1234abcd" and text "X
     * c1234abcd", and the tests find the notification by that title. Pairs passed in more follow
     * the defaults.
     */
    private fun push(id: String, type: String = "1", vararg more: Pair<String, String>, collapseKey: String? = null) =
        message("-" to id, "+flags" to V3, "+type" to type, "+notification_title" to "T $id", "+notification_text" to "X $id", *more, collapseKey = collapseKey)

    /** Hands the message to the SDK as the push service would; returns the notification it posted, if any. */
    private fun receive(msg: RemoteMessage): Notification? {
        // A snapshot taken before processing. The identity check (===) below then picks only
        // notifications added by this call, even if an equal one was already posted.
        val before = posted
        TBOpalFirebaseMessagingService.processNotification(msg)
        // The last new notification whose content intent carries a notification_id equal to the
        // message's "-" value. The result is null when nothing was posted or when the new
        // notification belongs to another campaign.
        return posted.lastOrNull { n -> before.none { it === n } && shadowOf(n.contentIntent).savedIntent.getStringExtra("notification_id") == msg.data["-"] }
    }

    /**
     * Events for this entity with the given action and campaign id; the size counts repeats, so
     * "== 1" also checks that the event was reported only once.
     */
    private fun stored(entityId: String, action: String, campaignId: String) =
        backend.eventsFor(entityId).filter { it["action"] == action && it["campaign_id"] == campaignId }

    /** Taps the notification (runs its content intent) and returns the activity that started. */
    private fun tap(notification: Notification): Intent {
        // Setting up the activity with the saved intent of the notification's PendingIntent
        // delivers what a tap would deliver.
        Robolectric.buildActivity(TBOpalNotificationActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        var started: Intent? = null
        // nextStartedActivity takes an entry off the shadow application's queue. The first
        // non-null entry is kept, and any later ones stay queued for the caller.
        assertTrue(await { started = shadowOf(app).nextStartedActivity; started != null })
        return started!!
    }

    @Test
    fun opalPushPostsNotificationSavesInboxItemAndReportsReceived() {
        val entityId = ready()
        val id = unique()
        // This path goes through onMessageReceived on a created service instead of calling
        // processNotification directly, and it sets +inbox so that an inbox item is saved.
        Robolectric.buildService(TBOpalFirebaseMessagingService::class.java).create().get().onMessageReceived(push(id, "1", "+inbox" to "true"))
        // With singleOrNull, two notifications with this title also read as "not shown", so the
        // wait also checks that the campaign was posted once.
        val shown = { posted.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "T $id" } }
        assertTrue(await { shown() != null })
        assertEquals(OPCoreNotificationHelper.channelId, shown()!!.channelId)
        // There is no await here, so the inbox item must already be saved by the time the
        // notification has appeared.
        assertEquals("X $id", InboxItem.getInboxItem(id)?.text)
        assertTrue(await { stored(entityId, "+PUSH_CAMPAIGN_RECEIVED", id).size == 1 })
    }

    @Test
    fun configurationPushReachesFlowsAndBroadcast() {
        ready()
        val id = unique()
        val got = CompletableDeferred<HashMap<String, String>>()
        // The Unconfined dispatcher starts collecting at once on the calling thread, so the
        // collector is subscribed before the message is processed. It completes got only for this
        // test's id.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            OpalPush.configPushDataFlow.collect { if (it["id"] == id) got.complete(it) }
        }
        // Type "3" must post no notification. Its +content JSON reaches the flow as a string map,
        // so the number 2 arrives as "2".
        assertNull(receive(message("-" to id, "+flags" to V3, "+type" to "3", "+content" to "{\"id\":\"$id\",\"n\":2}")))
        assertTrue(await { got.isCompleted })
        // Cancelling stops the collector from outliving the test.
        collector.cancel()
        assertEquals(hashMapOf("id" to id, "n" to "2"), got.getCompleted())
        // The state flow keeps the latest value, so it can be read after the event has passed.
        assertTrue(await { OpalPush.configPushDataStateFlow.value?.get("id") == id })
        // The broadcast follows the state flow's value.
        val broadcasts = { shadowOf(app).broadcastIntents.filter { it.action == OpalPush.ACTION_CONFIGURATION_PUSH_RECEIVED } }
        assertTrue(await { broadcasts().isNotEmpty() })
        val broadcast = broadcasts().last()
        assertEquals(id, (broadcast.getSerializableExtra(OpalPush.CONFIGURATION_PUSH_DATA_KEY) as Map<*, *>)["id"])
        // The broadcast is limited to the app's own package.
        assertEquals(app.packageName, broadcast.`package`)
    }

    @Test
    fun tappingAppPushOpensLaunchActivityWithExtraData() {
        val entityId = ready()
        val id = unique()
        // Action type "1" with +extra: the launch activity opens, and getPushExtraData returns the
        // raw extra string unchanged.
        val started = tap(receive(push(id, "2", "+action_type" to "1", "+extra" to "{\"k\":\"v\"}"))!!)
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("{\"k\":\"v\"}", OpalPush.getPushExtraData(started))
        assertTrue(await { stored(entityId, "+PUSH_CAMPAIGN_OPENED", id).size == 1 })
    }

    @Test
    fun tappingRichPushOpensRichMessageOnItsUrl() {
        val entityId = ready()
        val id = unique()
        // Action type "2": the rich-message activity opens with the +action value as its url
        // extra.
        val started = tap(receive(push(id, "1", "+action_type" to "2", "+action" to "https://example.org/$id"))!!)
        assertEquals(OpalRichPushMessageActivity::class.java.name, started.component?.className)
        assertEquals("https://example.org/$id", started.getStringExtra("url"))
        assertTrue(await { stored(entityId, "+PUSH_CAMPAIGN_OPENED", id).size == 1 })
    }

    @Test
    fun tappingLinkPushFollowsTheAppsDeepLinkAndLogsItsAction() {
        val entityId = ready()
        val id = unique()
        val scheme = "OP" + ExampleApplication.APPLICATION_KEY
        // opal_value is b64-encoded and must come back decoded, both in the deep link path and in
        // the logged event's extra. opal_action "buy" + id makes the logged action unique to this
        // run.
        val link = "https://x.org/?opal_scheme=$scheme&opal_value=${b64("item/7")}&opal_action=buy$id"
        val started = tap(receive(push(id, "1", "+action_type" to "4", "+action" to link))!!)
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The link becomes "<scheme>://deeplink/<decoded value>", here the scheme "OP" + key
        // joined to "item/7".
        assertEquals("$scheme://deeplink/item/7", started.dataString)
        assertTrue(await { stored(entityId, "+PUSH_CAMPAIGN_OPENED", id).size == 1 && stored(entityId, "buy$id", id).size == 1 })
        assertEquals("item/7", (stored(entityId, "buy$id", id).single()["extra"] as Map<*, *>)["opal_value"])
    }

    @Test
    fun richMessageShowsPageAndErrorHandsLinksOnAndOpensAppOnClose() {
        ready()
        val id = unique()
        val url = "https://example.org/$id"
        // These extras are the ones a notification tap would carry into the rich-message activity.
        val intent = Intent(app, OpalRichPushMessageActivity::class.java).putExtra("url", url).putExtra("notification_id", id)
            .putExtra("origin", PUSH_CAMPAIGN_ORIGIN.NOTIFICATION).putExtra("notification_type", "1")
        val activity = Robolectric.buildActivity(OpalRichPushMessageActivity::class.java, intent).setup().get()
        val web = activity.webView!!
        val client = shadowOf(web).webViewClient
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // The loading layout stays visible between onPageStarted and onPageFinished, and hides
        // once the page finishes.
        client.onPageStarted(web, url, null)
        assertEquals(View.VISIBLE, activity.loadingLayout!!.visibility)
        client.onPageFinished(web, url)
        assertEquals(View.GONE, activity.loadingLayout!!.visibility)
        // a failed load blanks the page and shows the error icon, still shown once the blank page has loaded
        client.onReceivedError(web, -2, "down", url)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        client.onPageStarted(web, "about:blank", null)
        client.onPageFinished(web, "about:blank")
        assertEquals(View.VISIBLE, activity.errorImageView!!.visibility)
        assertEquals(View.VISIBLE, activity.closeImageView!!.visibility)
        // a link in the page goes to the action handler; a plain link is left to the WebView
        assertTrue(client.shouldOverrideUrlLoading(web, "https://x.org/?opal_scheme=tel&opal_value=${b64("555")}"))
        assertEquals("tel:555", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/other"))
        // This is a global setting, so it is set back to false in finally to keep a failed
        // assertion from leaving it on for later tests.
        OpalPush.openAppOnCampaignDismiss(true)
        try {
            activity.closeImageView!!.performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertTrue(activity.isFinishing)
        } finally {
            OpalPush.openAppOnCampaignDismiss(false)
        }
    }

    @Test
    fun messagesFailingTheOpalChecksAreIgnored() {
        val entityId = ready()
        val id = unique()
        // isOpalNotification checks only for a non-empty "-" value. A message with just an id
        // passes, even though processing still needs flags and a type.
        assertFalse(OpalPush.isOpalNotification(message("+type" to "1")))
        assertFalse(OpalPush.isOpalNotification(message("-" to "")))
        assertFalse(OpalPush.isOpalNotification(null))
        assertTrue(OpalPush.isOpalNotification(message("-" to id)))
        listOf(
            message("+flags" to V3, "+type" to "1", "+notification_title" to "t"),    // no campaign id
            message("-" to "${id}a", "+flags" to "[\"v2\"]", "+type" to "1"),        // bad flags
            message("-" to "${id}b", "+type" to "1"),                                  // no flags
            message("-" to "${id}c", "+flags" to V3, "+type" to "9"),                  // bad type
            message("-" to "${id}d", "+flags" to V3),                                  // no type
            push("${id}e", "1", "+user" to "someone-else"),                            // another user's
        ).forEach { assertNull(receive(it)) }
        // with notifications off a push is counted as received but not shown
        manager.setNotificationsEnabled(false)
        // The push is sent to the backend as received even though no notification appears; the
        // final list below expects its "off" id.
        try { assertNull(receive(push("${id}off"))) } finally { manager.setNotificationsEnabled(true) }
        assertNotNull(receive(push(id)))
        assertNull("no inbox item without +inbox", InboxItem.getInboxItem(id))
        // A second delivery of the same campaign id posts nothing.
        assertNull("a campaign is shown once", receive(push(id)))
        // Campaign ids of this entity's events that start with this test's id, sorted. Because id
        // is a prefix of "${id}off", sorting places id first. The rejected "${id}a".."e" messages
        // and the repeated delivery must add no event, which leaves exactly two.
        val mine = { backend.eventsFor(entityId).map { it["campaign_id"] as String? }.filter { it?.startsWith(id) == true }.sortedBy { it } }
        assertTrue(await { mine().size == 2 })
        assertEquals(listOf(id, "${id}off"), mine())
    }

    @Test
    fun opalCollapseKeyTagsTheNotificationSoALaterOneReplacesIt() {
        ready()
        val id = unique()
        // collapse_key never reaches RemoteMessage.data, whichever way it is set
        assertNull(message("collapse_key" to "opal:x").data["collapse_key"])
        // Three pushes should add two notifications. "other" lacks the "opal:" prefix and posts
        // normally, and the two "opal:grp" pushes share one tag, so the second replaces the first.
        val before = posted.size
        receive(push("${id}a", collapseKey = "other"))
        receive(push("${id}b", collapseKey = "opal:grp$id"))
        receive(push("${id}c", collapseKey = "opal:grp$id"))
        assertEquals(before + 2, posted.size)
        // The tag is the collapse key without "opal:", for example "opal:grpc1234abcd" becomes
        // "grpc1234abcd", and the notification id is 0. The notification under that tag holds the
        // last push's title.
        assertEquals("T ${id}c", manager.getNotification("grp$id", 0)?.extras?.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun actionTypeDispatch() {
        ready()
        val id = unique()
        // Builds the extras that ActionHandler reads, runs processAction, and returns whatever
        // activity it started, or null.
        fun open(type: Int, url: String? = null, action: String? = null, origin: PUSH_CAMPAIGN_ORIGIN = PUSH_CAMPAIGN_ORIGIN.NOTIFICATION): Intent? {
            ActionHandler(app, Intent().putExtra("notification_id", id).putExtra("opal_source", origin)
                .putExtra("url", url).putExtra("op_action", action).putExtra("op_action_type", type)).processAction()
            return shadowOf(app).nextStartedActivity
        }
        // The url extra, but only when the started activity is the rich-message one; for any other
        // activity the result is null.
        fun rich(i: Intent?) = i?.takeIf { it.component?.className == OpalRichPushMessageActivity::class.java.name }?.getStringExtra("url")
        val main = MainActivity::class.java.name
        // no action type (0, as any type outside 1..4): the rich message on the notification's url
        assertEquals("https://u.org/0", rich(open(0, url = "https://u.org/0")))
        // 4 with a url link: the rich message on the decoded value
        assertEquals("https://v.org/", rich(open(4, action = "https://x.org/?opal_scheme=url&opal_value=${b64("https://v.org/")}")))
        // 4 with no scheme or an anchor: the app opens instead
        assertEquals(main, open(4, action = "https://x.org/page")?.component?.className)
        assertEquals(main, open(4, action = "https://x.org/?opal_scheme=anchor&opal_value=${b64("top")}")?.component?.className)
        // 1 from the inbox: no launch intent, nothing opens
        assertNull(open(1, origin = PUSH_CAMPAIGN_ORIGIN.INBOX))
    }

    @Test
    fun deepLinkParsingAndSchemes() {
        ready()
        // Parameter names match regardless of case ("OPAL_SCHEME"), and an empty opal_action reads
        // as null.
        val parser = DeepLinkParser("https://x.org/p?a=1&OPAL_SCHEME=sms&opal_value=${b64("12 34")}&opal_action=")
        assertEquals("sms", parser.scheme)
        assertEquals("12 34", parser.value)
        assertNull(parser.action)
        assertNull(DeepLinkParser("https://x.org/p").scheme)
        // A value that does not decode as Base64 gives a null value.
        assertNull(DeepLinkParser("https://x.org/?opal_scheme=tel&opal_value=A").value)
        fun follow(scheme: String, value: String): Intent? {
            // A handler built without an intent, given the campaign id, origin and type directly;
            // each call uses a new unique id.
            val handler = ActionHandler(app, null, unique(), PUSH_CAMPAIGN_ORIGIN.NOTIFICATION, "1")
            // The scheme is the assertion message, so a failure names the scheme that did not give
            // a valid result.
            assertTrue(scheme, handler.handleUri(Intent(), "https://x.org/?opal_scheme=$scheme&opal_value=${b64(value)}")!!.isValid)
            return shadowOf(app).nextStartedActivity
        }
        assertEquals("sms:555", follow("sms", "555")!!.dataString)
        // The map scheme turns the decoded value into a Google Maps directions URL with daddr set
        // to it.
        assertEquals("https://maps.google.com/maps?daddr=52,13", follow("map", "52,13")!!.dataString)
        // An unknown scheme falls back to "<scheme>://deeplink/<value>".
        assertEquals("otherapp://deeplink/x/1", follow("otherapp", "x/1")!!.dataString)
    }
}
