/*
 * Drives the analytics kit end to end: events from OpalAnalytics, the item interfaces, the
 * activity lifecycle and the session API travel to the backend stub, and each test reads back what
 * the stub stored for the device. Extras come back with a type prefix on each key (N_ number, S_
 * string, B_ boolean, D_ date), which the assertions check. The last tests call AnalyticsPayload
 * directly for its checks on value types, key patterns and payload size, where a refusal is a
 * thrown TBOpalValidationException. Names carry a random tag, so a test finds its own events among
 * those that earlier tests stored for the same device.
 */
package co.syvitro.opal.sdk.analytics

import analytics.AnalyticsPayload
import android.os.Looper
import androidx.work.testing.TestListenableWorkerBuilder
import co.syvitro.opal.example.MainActivity
import co.syvitro.opal.sdk.OpalTest
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.analytics.events.content.OpalContentItem
import co.syvitro.opal.sdk.analytics.events.generic.OpalSearchItem
import co.syvitro.opal.sdk.analytics.events.retail.OpalCheckoutItem
import co.syvitro.opal.sdk.analytics.events.retail.OpalRetailItem
import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.job.TBOpalMaintenanceJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.sdk.kit.iface.AnalyticsInterface
import co.syvitro.opal.sdk.lifecycle.TBOpalActivityLifecycleCallbacks
import co.syvitro.opal.sdk.lifecycle.TBOpalSession
import co.syvitro.opal.sdk.lifecycle.TBOpalSessionCallbacks
import co.syvitro.opal.sdk.util.Statics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Currency
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsTest : OpalTest() {

    /**
     * Eight characters of a random UUID, added to names so each test's events stay apart on the
     * shared device.
     */
    private fun unique() = UUID.randomUUID().toString().take(8)

    /** Events the stand-in stored for this device with the given action (and category, if given). */
    private fun stored(entityId: String, action: String, category: String? = null) =
        backend.eventsFor(entityId).filter { it["action"] == action && (category == null || it["category"] == category) }

    /**
     * The stub hands back each event's extra as an already decoded map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun extra(event: Map<String, Any?>) = event["extra"] as Map<String, Any?>

    /** Waits for exactly one event matching the filter and returns its extra. */
    private fun one(entityId: String, action: String, match: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        // Polls first, since events reach the stub only after the SDK's report request is
        // answered.
        assertTrue("no $action event", await { stored(entityId, action).any { match(extra(it)) } })
        // single throws when two events match, so a duplicate send fails the test.
        return extra(stored(entityId, action).single { match(extra(it)) })
    }

    /**
     * An exact match against the messages Robolectric captured from the SDK's logging.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    /** org.json writes a whole double without its ".0", so the stand-in reads it back as a Long. */
    private fun num(value: Any?) = (value as Number).toDouble()

    @Test
    fun logEventSendsTypedExtra() {
        val entityId = awaitStarted()
        val category = "shop" + unique()
        // Milliseconds; the date arrives as D_at in seconds with its fraction, 1_700_000_000_500
        // ms giving 1_700_000_000.5.
        val at = Date(1_700_000_000_500)
        // Each value's type picks its key prefix: Double gives N_, String S_, Boolean B_ and Date
        // D_.
        OpalAnalytics.logEvent(category, "buy", hashMapOf("price" to 9.5, "sku" to "A1", "gift" to true, "at" to at))
        assertTrue(await { stored(entityId, "buy", category).isNotEmpty() })
        val event = stored(entityId, "buy", category).single()
        val extra = extra(event)
        assertEquals(9.5, extra["N_price"])
        assertEquals("A1", extra["S_sku"])
        assertEquals(true, extra["B_gift"])
        assertEquals(1_700_000_000.5, extra["D_at"])
        // A plain logEvent call is stored with the type app_usage.
        assertEquals("app_usage", event["type"])
    }

    @Test
    fun logEventRefusesInvalidInputAndSendsNothing() {
        val entityId = awaitStarted()
        val tag = unique()
        // An empty category, then a key with a space, then a value starting with "$": each is
        // refused before sending.
        OpalAnalytics.logEvent("", "a$tag", null)
        OpalAnalytics.logEvent("c$tag", "b$tag", hashMapOf("bad key" to 1))
        OpalAnalytics.logEvent("c$tag", "d$tag", hashMapOf("k" to "\$x"))
        // a valid marker event sent after them: once it is stored, the refused ones would have been too
        OpalAnalytics.logEvent("c$tag", "ok$tag", null)
        assertTrue(await { stored(entityId, "ok$tag").isNotEmpty() })
        // None of the three refused actions, which share the tag as their suffix, reached the
        // stub.
        assertTrue(backend.eventsFor(entityId).none { (it["action"] as String).endsWith(tag) && it["action"] != "ok$tag" })
        assertTrue(logged("Category is invalid") && logged("The key: bad key is invalid") && logged("The value for key: k is invalid"))
    }

    @Test
    fun logScreenSendsNameAndGroups() {
        val entityId = awaitStarted()
        val leaf = "profile" + unique()
        // The last dotted part becomes screen_name and the parts before it screen_groups:
        // home.settings.profileX gives name profileX and groups [home, settings].
        OpalAnalytics.logScreen("home.settings.$leaf", null)
        val extra = one(entityId, "+SCREEN_OPENED") { it["screen_name"] == leaf }
        assertEquals(listOf("home", "settings"), extra["screen_groups"])
        val before = stored(entityId, "+SCREEN_OPENED").size
        // An empty part between the dots fails the pattern, so no screen event is sent.
        OpalAnalytics.logScreen("bad..name", null)
        // A marker sent after the bad screen: once it is stored, the screen event would have been
        // stored too.
        OpalAnalytics.logEvent("cat", "marker" + leaf, null)
        assertTrue(await { stored(entityId, "marker$leaf").isNotEmpty() })
        assertEquals(before, stored(entityId, "+SCREEN_OPENED").size)
        assertTrue(logged("Screen name is invalid (does not match a domain pattern)"))
    }

    @Test
    fun activityStartAndStopSendAppOpenedAndClosed() {
        val entityId = awaitStarted()
        // The SDK hooks its callbacks into the process's Application once (CoreKit.getInstance); here each
        // test has a fresh Application while the SDK's statics live on: hook them into this one, and forget
        // activities that earlier tests left started (with their Applications gone) and their pending close.
        val callbacks = TBOpalActivityLifecycleCallbacks.getInstance()
        // Unregistering first keeps the callbacks from being added twice to this Application.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks)
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks)
        callbacks.activities.clear()
        callbacks.clearCallback()
        val tag = unique()
        // Counts taken before, so the checks compare only what this test adds on the shared
        // device.
        val opened = stored(entityId, "+APP_OPENED").size
        val closed = stored(entityId, "+APP_CLOSED").size
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertTrue(await { stored(entityId, "+APP_OPENED").size == opened + 1 })
        activity.stop()
        // Moving the looper's clock past SESSION_TIMEOUT runs the pending close, which sends
        // +APP_CLOSED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Statics.SESSION_TIMEOUT + 100))
        assertTrue(await { stored(entityId, "+APP_CLOSED").size == closed + 1 })
        val open1 = stored(entityId, "+APP_OPENED").last()
        val close1 = stored(entityId, "+APP_CLOSED").last()
        assertEquals(open1["session_id"], close1["session_id"])
        // The sequence number grows within a session, so the close comes after the open.
        assertTrue((close1["sequence"] as Long) > (open1["sequence"] as Long))

        // a new session after the timeout, numbered from 1; a return within the timeout keeps it
        activity.restart()
        assertTrue(await { stored(entityId, "+APP_OPENED").size == opened + 2 })
        val open2 = stored(entityId, "+APP_OPENED").last()
        assertTrue(open2["session_id"] != open1["session_id"])
        // The new session's first event is numbered 1.
        assertEquals(1L, open2["sequence"])
        activity.stop()
        // Half the timeout is too short for the close to run, so the restart below keeps the
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Statics.SESSION_TIMEOUT / 2))
        activity.restart()
        // Twice the timeout passes while the activity is started, and no close follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Statics.SESSION_TIMEOUT * 2))
        OpalAnalytics.logEvent("cat", "mark$tag", null)
        assertTrue(await { stored(entityId, "mark$tag").isNotEmpty() })
        assertEquals(opened + 2, stored(entityId, "+APP_OPENED").size)
        assertEquals(closed + 1, stored(entityId, "+APP_CLOSED").size)
        // The marker still carries the second session's id, so the return within the timeout kept
        // it.
        assertEquals(open2["session_id"], stored(entityId, "mark$tag").last()["session_id"])
        activity.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Statics.SESSION_TIMEOUT + 100))
        // The last stop closes the second session.
        assertTrue(await { stored(entityId, "+APP_CLOSED").size == closed + 2 })
    }

    @Test
    fun aDefaultAppEventKeepsItsExtra() {
        val entityId = awaitStarted()
        val id = unique()
        (TBOpalKit.getKitByName("OPAL_ANALYTICS") as AnalyticsInterface).logDefaultAppEvent("+DEFAULT_$id", JSONObject().put("origin", id))
        assertEquals(id, one(entityId, "+DEFAULT_$id") { true }["origin"])
    }

    @Test
    fun anUnregisteredSessionListenerIsNotToldOfTheSessionsEnd() {
        awaitStarted()
        val ended = CopyOnWriteArrayList<String>()
        val listener = object : TBOpalSessionCallbacks {
            override fun onSessionCreated(sessionID: String) {}
            override fun onSessionInvalidated(sessionID: String) { ended.add(sessionID) }
        }
        TBOpalSession.registerTBOpalSessionCallbacks(listener)
        // Unregistered before the session starts, so its end must not reach the listener.
        TBOpalSession.unregisterTBOpalSessionCallbacks(listener)
        TBOpalSession.generateSession()
        TBOpalSession.invalidateSession()
        settle()
        // Invalidation sets the session id back to DEFAULT_SESSION_ID.
        assertEquals(TBOpalSession.DEFAULT_SESSION_ID, TBOpalSession.sessionID)
        assertTrue(ended.isEmpty())
    }

    @Test
    fun itemsSendTheirEvents() {
        val entityId = awaitStarted()
        val id = unique()
        val eur = Currency.getInstance("EUR")
        val product = OpalRetailItem(opId = id, opType = "shoe", opName = "Runner", opPrice = 59.9, opCurrency = eur)
        product.logAddToCartEvent(2.0)
        product.logAddToWishListEvent()
        product.logProductViewEvent()
        product.logProductShareEvent("email")
        product.logProductRateEvent(4.5)
        product.logPurchaseEvent(1.0, true, null)
        // The order entry travels in opData, and the checkout events are found by its S_order
        // extra.
        val checkout = OpalCheckoutItem(eur, 119.8, 2, hashMapOf("order" to id))
        checkout.logStartCheckoutEvent()
        checkout.logCompleteCheckoutEvent()
        val content = OpalContentItem(id, "article", "News")
        content.logContentViewEvent()
        content.logContentShareEvent("sms")
        content.logContentRateEvent(3.0)
        // send calls this item's logEvent, which sends +SEARCH.
        OpalSearchItem("q$id").send()

        val cart = one(entityId, "+ADD_TO_CART") { it["S_id"] == id }
        // num, since the quantity 2.0 returns as the whole number 2.
        assertEquals(listOf("shoe", "Runner", 59.9, "EUR", 2.0),
            listOf(cart["S_type"], cart["S_name"], cart["N_price"], cart["S_currency"], num(cart["N_quantity"])))
        one(entityId, "+ADD_TO_WISHLIST") { it["S_id"] == id }
        one(entityId, "+PRODUCT_VIEW") { it["S_id"] == id }
        assertEquals("email", one(entityId, "+PRODUCT_SHARE") { it["S_id"] == id }["S_method"])
        assertEquals(4.5, one(entityId, "+PRODUCT_RATE") { it["S_id"] == id }["N_rating"])
        val purchase = one(entityId, "+PURCHASE") { it["S_id"] == id }
        assertEquals(true, purchase["B_success"])
        // A null reason is left out of the extra altogether, under either name.
        assertTrue("reason" !in purchase && "S_reason" !in purchase)
        for (action in listOf("+START_CHECKOUT", "+COMPLETE_CHECKOUT")) {
            val e = one(entityId, action) { it["S_order"] == id }
            // The item count returns as a Long, the total price as a Double.
            assertEquals(listOf("EUR", 119.8, 2L), listOf(e["S_currency"], e["N_total_price"], e["N_item_count"]))
        }
        assertEquals("News", one(entityId, "+CONTENT_VIEW") { it["S_id"] == id }["S_name"])
        assertEquals("sms", one(entityId, "+CONTENT_SHARE") { it["S_id"] == id }["S_method"])
        // num again: the rating 3.0 returns as the whole number 3.
        assertEquals(3.0, num(one(entityId, "+CONTENT_RATE") { it["S_id"] == id }["N_rating"]), 0.0)
        one(entityId, "+SEARCH") { it["S_query"] == "q$id" }
    }

    @Test
    fun failedBatchIsKeptAndResentByMaintenanceButRefusedOneIsDropped() {
        val entityId = awaitStarted()
        val tag = unique()
        // Counts the report requests carrying this tag that the stub did not answer with 200.
        fun failedReports() = backend.received("events/report/json").count { it.status != 200 && it.body.contains(tag) }
        try {
            // The stub now answers reports with its fail status, set back to 500 in finally.
            backend.setFailing(true)
            OpalAnalytics.logEvent("cat", "kept$tag", null)
            // The batch answered with the fail status is kept by the SDK for a later send.
            assertTrue(await { failedReports() == 1 })
            // A 400 answer makes the SDK drop this batch instead of keeping it.
            backend.setFailStatus(400)
            OpalAnalytics.logEvent("cat", "dropped$tag", null)
            assertTrue(await { failedReports() == 2 })
            await(1) { false } // lets the error answers reach the SDK
        } finally {
            // Reset in finally, so later tests get normal answers even when an await fails.
            backend.setFailing(false)
            backend.setFailStatus(500)
        }
        // Not yet stored: the only send of the kept event failed.
        assertTrue(stored(entityId, "kept$tag").isEmpty())
        // the maintenance job, as WorkManager runs it
        TestListenableWorkerBuilder<TBOpalMaintenanceJob>(RuntimeEnvironment.getApplication()).build().doWork()
        assertTrue(await { stored(entityId, "kept$tag").size == 1 })
        await(1) { false }
        // The dropped event was not resent, and the kept one arrived exactly once.
        assertTrue(stored(entityId, "dropped$tag").isEmpty())
        assertEquals(1, stored(entityId, "kept$tag").size)
    }

    @Test
    fun payloadTypesPrefixesAndSkippedNulls() {
        // An Int, a Long, a Float, a String, a Char, a Boolean, a Date and a null.
        val payload = AnalyticsPayload.buildPayload(hashMapOf("i" to 3, "l" to 4L, "f" to 1.5f, "s" to "x", "c" to 'y',
            "b" to false, "d" to Date(1500), "n" to null))
        // Numbers take N_, String and Char take S_, Boolean B_ and Date D_; the null entry is
        // skipped.
        assertEquals(setOf("N_i", "N_l", "N_f", "S_s", "S_c", "B_b", "D_d"), payload.keys().asSequence().toSet())
        // Date(1500) is 1500 ms, stored as 1.5 seconds.
        assertEquals(1.5, payload.getDouble("D_d"), 0.0)
        assertEquals("y", payload.getString("S_c"))
        // A value starting with "$", the "$" character, a list and NaN are each refused.
        for (bad in listOf<Any>("\$x", '$', listOf(1), Double.NaN)) {
            assertRefused { AnalyticsPayload.buildPayload(hashMapOf("k" to bad)) }
        }
    }

    @Test
    fun keyPatterns() {
        // Empty, spaced, hyphenated and dotted keys are refused as payload keys.
        for (bad in listOf("", "a b", "a-b", "a.b")) assertRefused { AnalyticsPayload.buildPayload(hashMapOf(bad to 1)) }
        // keyPattern accepts a space, although buildPayload refuses one in a payload key.
        assertTrue(AnalyticsPayload.keyPattern.matcher("My Category").matches())
        // A leading "+", the form the SDK's own actions take, fails the pattern.
        assertFalse(AnalyticsPayload.keyPattern.matcher("+OWN").matches())
        assertFalse(AnalyticsPayload.keyPattern.matcher("a\\b").matches())
        // 52 characters are too many for one key.
        assertFalse(AnalyticsPayload.keyPattern.matcher("a".repeat(52)).matches())
        assertTrue(AnalyticsPayload.dottedKeyPattern.matcher("home.settings.profile").matches())
        // An empty part, a trailing dot, a leading "+" and a 51-character part each fail the
        // dotted pattern.
        for (bad in listOf("home..profile", "home.", "+home", "home.${"a".repeat(51)}")) {
            assertFalse(bad, AnalyticsPayload.dottedKeyPattern.matcher(bad).matches())
        }
    }

    @Test
    fun payloadLimitIs100KBOfUtf8() {
        // The JSON around one string value under key k, 10 characters long.
        val frame = "{\"S_k\":\"\"}".length
        // 102400 minus 10 characters of "a" make a payload of exactly 102400 bytes, which is
        // accepted; one more is refused.
        AnalyticsPayload.buildPayload(hashMapOf("k" to "a".repeat(102400 - frame)))
        assertRefused { AnalyticsPayload.buildPayload(hashMapOf("k" to "a".repeat(102401 - frame))) }
        // 2 bytes each in UTF-8: under the limit in characters, over it in bytes
        assertRefused { AnalyticsPayload.buildPayload(hashMapOf("k" to "\u00e9".repeat(60000))) }
    }

    /**
     * Passes only when the block throws TBOpalValidationException; any other exception propagates
     * and fails the test.
     */
    private fun assertRefused(block: () -> Unit) {
        try {
            block()
            fail("not refused")
        } catch (expected: TBOpalValidationException) {
        }
    }
}
