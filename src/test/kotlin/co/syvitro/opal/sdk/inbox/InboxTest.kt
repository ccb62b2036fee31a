/*
 * Tests the inbox feature against the test backend: fetching and ordering messages, observers and
 * flows, fetch errors, reading and deleting, user switches, resending by maintenance, and the
 * rules for parsing and counting items in the local InboxItem store. Recorder is an observer that
 * keeps a copy of every update, and subscribed registers it only for the length of a block. Many
 * tests add campaigns on the backend, call fetched to refresh and wait for them, then act on the
 * returned InboxMessage and wait for the backend and later updates to show the result. Other tests
 * build server-style JSON with stored, or call the parsing and request code directly.
 */
package co.syvitro.opal.sdk.inbox

import android.app.Notification
import android.app.NotificationManager
import android.util.JsonReader
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.OpalTest
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.database.InboxItem
import co.syvitro.opal.sdk.database.TBOpalBaseDatabaseObject
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.helper.OpalFlowUtils
import co.syvitro.opal.sdk.model.error.OpalError
import co.syvitro.opal.sdk.push.inbox.InboxManager
import co.syvitro.opal.sdk.push.inbox.OpalInbox
import co.syvitro.opal.sdk.push.inbox.OpalInboxObserver
import co.syvitro.opal.sdk.push.io.PushRequestManager
import co.syvitro.opal.sdk.push.io.TBOpalPushJsonObjectRequestBodyFactory
import co.syvitro.opal.sdk.push.model.InboxMessage
import co.syvitro.opal.sdk.push.rich.OpalRichPushMessageActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.StringReader
import java.util.concurrent.CopyOnWriteArrayList

class InboxTest : OpalTest() {

    private class Recorder : OpalInboxObserver {
        /**
         * Each entry holds the message list, unread count and error of one update, in arrival
         * order.
         */
        val updates = CopyOnWriteArrayList<Triple<List<InboxMessage>, Long, OpalError?>>()
        override fun onInboxUpdate(messages: ArrayList<InboxMessage>, numberOfUnread: Long, error: OpalError?) {
            // The list is copied, so later changes to the list passed in cannot alter the recorded
            // snapshot.
            updates += Triple(ArrayList(messages), numberOfUnread, error)
        }
        /**
         * Titles in the latest update that start with the prefix, or null before any update. Tests
         * compare whole lists of these to check order and presence.
         */
        fun titles(prefix: String) = updates.lastOrNull()?.first?.mapNotNull { it.title }?.filter { it.startsWith(prefix) }
    }

    /**
     * The nanoTime suffix gives each test its own campaign ids and title prefix, so a prefix
     * matches only that test's items.
     */
    private fun uid() = "c" + System.nanoTime()

    /**
     * Subscribes for either the unread count alone or the full inbox, runs the block, and
     * unsubscribes in finally even when the block throws.
     */
    private fun <T> subscribed(observer: OpalInboxObserver, unreadOnly: Boolean = false, block: () -> T): T = try {
        if (unreadOnly) OpalInbox.subscribeForNumberOfUnread(observer) else OpalInbox.subscribeForInbox(observer)
        block()
    } finally {
        OpalInbox.unsubscribe(observer)
    }

    /** Refreshes and waits for a list holding a title with the prefix. */
    private fun fetched(inbox: Recorder, prefix: String): InboxMessage {
        // Waits for any fetch already under way to end before asking for a new one.
        await { !InboxManager.fetchStarted }
        OpalInbox.refresh()
        // On failure the message shows the last recorded update.
        assertTrue("no $prefix in ${inbox.updates.lastOrNull()}", await { inbox.titles(prefix)?.isNotEmpty() == true })
        return inbox.updates.last().first.first { it.title!!.startsWith(prefix) }
    }

    /** Waits without running the main looper, so answers stay unhandled. */
    private fun spin(condition: () -> Boolean): Boolean {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, then returns one final
        // check.
        repeat(500) { if (!condition()) Thread.sleep(20) }
        return condition()
    }

    /**
     * Reads the item back from the database, so null means the row is gone.
     */
    private fun status(item: InboxItem) = InboxItem.getInboxItem(item.id!!)?.serverStatus

    /** A message as the server sends it, parsed and stored the way a fetch does. */
    private fun stored(campaignId: String, more: String = "", owner: String = "device", userId: Long? = null, title: Boolean = true): InboxItem? {
        val application = TBOpalManager.getInstance().currentApplicationOrThrow
        // createdAt is always 1. The title defaults to the campaign id and can be left out, and
        // the more text is added before the closing brace to supply extra fields.
        val json = """{"campaign_id":"$campaignId","owner":{"type":"$owner","id":"x"},"category":0,"createdAt":1""" +
            (if (title) ""","title":"$campaignId"""" else "") + more + "}"
        // userId falls back to the application's active user id. The result is saved only when
        // parsing returns an item.
        return InboxManager.parseInboxItem(JsonReader(StringReader(json)), application.deviceId, userId ?: application.activeUserId)
            ?.also { it.save() }
    }

    @Test
    fun refreshHandsObserversTheListLatestFirstWithoutExpiredItemsAndTheUnreadCount() {
        val entity = awaitStarted()
        val id = uid()
        // With createdAt 1000 and 2000, "new" must come before "old", and the expiring campaign is
        // expected ahead of both.
        backend.addInboxCampaign("device", entity, "$id-1", "$id old", "text").createdAt = 1000
        backend.addInboxCampaign("device", entity, "$id-2", "$id new", "text").createdAt = 2000
        val expiring = backend.addInboxCampaign("device", entity, "$id-3", "$id expiring", "text")
        // Expires three seconds from now, in seconds like the other timestamps.
        expiring.expiresAt = System.currentTimeMillis() / 1000 + 3
        val unread = Recorder()
        val inbox = Recorder()
        subscribed(unread, unreadOnly = true) {
            subscribed(inbox) {
                fetched(inbox, id)
                assertEquals(listOf("$id expiring", "$id new", "$id old"), inbox.titles(id))
                // The four-second sleep lets that expiry pass before the next refresh.
                Thread.sleep(4000)
                fetched(inbox, id)
                // The expired item must be gone from the refreshed list.
                assertTrue(await { inbox.titles(id) == listOf("$id new", "$id old") })
                val last = inbox.updates.last()
                // The reported unread count must equal the number of unread messages in that whole
                // list, and the unread-only observer must report the same number.
                assertEquals(last.first.count { !it.isRead }.toLong(), last.second)
                assertTrue(await { unread.updates.lastOrNull()?.second == last.second })
            }
        }
    }

    @Test
    fun flowsEmitTheListAndTheUnreadCountThroughObserveFlow() {
        val entity = awaitStarted()
        val id = uid()
        backend.addInboxCampaign("device", entity, id, "$id flow", "text")
        val lists = CopyOnWriteArrayList<List<InboxMessage>>()
        val counts = CopyOnWriteArrayList<Long>()
        // Unconfined runs each collector on the calling thread until its first suspension.
        // Cancelling the scope in finally stops both collections.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            OpalFlowUtils.observeFlow(scope, OpalInbox.observeInboxMessages()) { lists += it }
            OpalFlowUtils.observeFlow(scope, OpalInbox.observeUnreadCount()) { counts += it }
            // The added campaign is unread, so some emitted count must be at least one.
            assertTrue(await { lists.any { l -> l.any { it.title == "$id flow" } } && counts.any { it >= 1 } })
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun aFetchErrorReachesObserversAsAnOpalError() {
        awaitStarted()
        val inbox = Recorder()
        // Lets the start-up fetch finish first. After that, subscribing alone while the backend
        // fails must produce an update that carries the error.
        await { !InboxManager.fetchStarted }
        backend.setFailing(true)
        try {
            subscribed(inbox) {
                assertTrue(await { inbox.updates.any { it.third != null } })
                // The first update with an error must carry the backend's status code 500.
                assertEquals(500, inbox.updates.first { it.third != null }.third!!.statusCode)
            }
        } finally {
            backend.setFailing(false)
        }
    }

    @Test
    fun presentingAMessageMarksItReadAndOpensItsAction() {
        val entity = awaitStarted()
        val id = uid()
        // The campaign's url must come back as the url extra of the activity started when the
        // message is presented.
        backend.addInboxCampaign("device", entity, id, "$id present", "text").url = "https://example.com/$id"
        val inbox = Recorder()
        subscribed(inbox) {
            val message = fetched(inbox, id)
            val unread = inbox.updates.last().second
            OpalInbox.presentInboxMessage(message)
            assertTrue(await { backend.inboxCampaign("device", entity, id).readAt > 0 })
            // Presenting the message must lower the unread count by one.
            assertTrue(await { inbox.updates.last().second == unread - 1 })
            // Read from the application shadow, the next started activity must be the rich push
            // activity.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(OpalRichPushMessageActivity::class.java.name, started.component!!.className)
            assertEquals("https://example.com/$id", started.getStringExtra("url"))
        }
    }

    @Test
    fun deletingAMessageRemovesItCancelsItsNotificationAndReachesTheServer() {
        val entity = awaitStarted()
        val id = uid()
        backend.addInboxCampaign("device", entity, id, "$id delete", "text")
        val inbox = Recorder()
        subscribed(inbox) {
            val message = fetched(inbox, id)
            // The stored item gets the notification tag id. The notification posted with that tag
            // and id 0 is the one deleting the message must cancel.
            InboxItem.getInboxItem(message.itemID)!!.apply { tag = id }.save()
            val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
            manager.notify(id, 0, Notification())
            OpalInbox.deleteInboxMessage(message)
            // An empty list, not null, means an update arrived without the message.
            assertTrue(await { inbox.titles(id) == emptyList<String>() })
            assertTrue(await { backend.inboxCampaign("device", entity, id).deletedAt > 0 })
            assertNull(shadowOf(manager).getNotification(id, 0))
        }
    }

    @Test
    fun switchingUsersShowsThatUsersMessagesEvenWhileAFetchIsUnderWay() {
        awaitStarted()
        val id = uid()
        backend.addInboxCampaign("user", "$id-a", id, "$id for a", "text")
        backend.addInboxCampaign("user", "$id-b", "$id-b", "$id for b", "text")
        val inbox = Recorder()
        try {
            subscribed(inbox) {
                Opal.loginUser("$id-a")
                // Waits until the server has confirmed a's login before fetching.
                assertTrue(await { TBOpalManager.getInstance().activeUser?.run { userID == "$id-a" && serverStatus!!.isOK } == true })
                val message = fetched(inbox, id)
                assertEquals(listOf("$id for a"), inbox.titles(id))
                // a fetch for a, answered but not yet handed on (the main looper is not run), when b logs in
                await { !InboxManager.fetchStarted }
                // Counting fetch requests before the refresh lets spin see when the new request
                // has reached the backend.
                val fetches = backend.received("inbox/fetch/json").size
                OpalInbox.refresh()
                // spin does not run the main looper, so the answer to a's fetch stays unhandled
                // when b logs in.
                assertTrue(spin { backend.received("inbox/fetch/json").size > fetches })
                Opal.loginUser("$id-b")
                assertTrue(spin { TBOpalManager.getInstance().activeUser?.userID == "$id-b" })
                // After the switch only b's message may appear, even though the answer for a came
                // back earlier.
                fetched(inbox, "$id for b")
                assertEquals(listOf("$id for b"), inbox.titles(id))
                // Deleting a's message while b is active must change nothing locally or on the
                // server. The wait gives any such request time to go out before the checks.
                OpalInbox.deleteInboxMessage(message)
                await(2) { false }
                assertEquals(0L, InboxItem.getInboxItem(message.itemID)!!.deletedAt)
                assertEquals(0L, backend.inboxCampaign("user", "$id-a", id).deletedAt)
            }
        } finally {
            // Logging out in finally and waiting for the default user keeps later tests from
            // running as b.
            Opal.logoutUser()
            await { TBOpalManager.getInstance().activeUser?.isDefault == true }
        }
    }

    @Test
    fun maintenanceSendsFailedReadsAndDeletesAgain() {
        val entity = awaitStarted()
        val id = uid()
        backend.addInboxCampaign("device", entity, "$id-r", "$id read", "text")
        backend.addInboxCampaign("device", entity, "$id-d", "$id delete", "text")
        val inbox = Recorder()
        subscribed(inbox) {
            fetched(inbox, "$id delete")
            val messages = inbox.updates.last().first.filter { it.title!!.startsWith(id) }
            backend.setFailing(true)
            try {
                OpalInbox.presentInboxMessage(messages.first { it.title == "$id read" })
                OpalInbox.deleteInboxMessage(messages.first { it.title == "$id delete" })
                // While the backend fails, both local items must end with a false server status.
                assertTrue(await { messages.all { InboxItem.getInboxItem(it.itemID)?.serverStatus?.isFalse == true } })
            } finally {
                backend.setFailing(false)
            }
            // After a short wait the read must still be missing on the server, so only the
            // maintenance call below can have sent it.
            await(1) { false }
            assertEquals(0L, backend.inboxCampaign("device", entity, "$id-r").readAt)
            TBOpalManager.getInstance().performMaintenance()
            assertTrue(await { backend.inboxCampaign("device", entity, "$id-r").readAt > 0 })
            assertTrue(await { backend.inboxCampaign("device", entity, "$id-d").deletedAt > 0 })
        }
    }

    @Test
    fun parseInboxItemReadsTheFieldsKeepsLocalReadsAndDropsDeletedItems() {
        awaitStarted()
        val id = uid()
        val userId = TBOpalManager.getInstance().currentApplicationOrThrow.activeUserId
        // action_type 4, category 2 and campaign_subtype 3 must come back as actionType, category
        // and notificationType, the last as the string "3". Owner type user links the item to the
        // user id passed in.
        val item = stored(id, ""","text":"t","url":"u","image_url":"i","action":"a","action_type":4,"category":2,
            "expiresAt":4102444800,"campaign_subtype":3,"extra":{"s":"x","n":5,"b":true,"o":{"k":1}}""", owner = "user")!!
        assertEquals(listOf("t", "u", "i", "a", 4, 2, 4102444800L, "3", userId), listOf(item.text, item.url, item.image, item.action,
            item.actionType, item.category, item.expiresAt, item.notificationType, item.user?.id))
        val extra = JSONObject(item.extra!!)
        // In extra, the number 5 must come back as the string "5", the boolean must stay a
        // boolean, and the nested object o must be dropped.
        assertEquals(listOf("x", "5", true, false), listOf(extra.get("s"), extra.get("n"), extra.get("b"), extra.has("o")))
        // A local read with readAt 7 is saved before the same campaign arrives again.
        item.apply { readAt = 7 }.save()
        val again = stored(id, owner = "user")!!
        // Parsing the same campaign again must reuse the stored row, keep the local readAt of 7
        // and leave its server status false.
        assertEquals(item.id, again.id)
        assertEquals(7L, again.readAt)
        assertTrue(again.serverStatus!!.isFalse)
        // A reply with deletedAt must return null and remove the stored row. For a campaign that
        // is not stored yet, it must just return null.
        assertNull(stored(id, ""","deletedAt":5""", owner = "user"))
        assertNull(InboxItem.getInboxItem(item.id!!))
        assertNull(stored(uid(), ""","deletedAt":5"""))
    }

    @Test
    fun aDeviceOnlyFetchSendsNoUserAndItemsMatchingNoOwnerAreSkippedWhileTheRestOfTheReplyIsStored() {
        awaitStarted()
        await { !InboxManager.fetchStarted }
        val application = TBOpalManager.getInstance().currentApplicationOrThrow
        // Removing activeUser from contentValues leaves the application with no active user while
        // the body is built; finally puts the value back.
        val activeUser = application.contentValues.getAsLong("activeUser")
        application.contentValues.remove("activeUser")
        val body = try {
            TBOpalPushJsonObjectRequestBodyFactory.createInboxRequestBody(application)
        } finally {
            application.contentValues.put("activeUser", activeUser)
        }
        // With no active user, user_id must be sent as JSON null.
        assertEquals(JSONObject.NULL, body.get("user_id"))
        assertTrue(body.has("timestamp"))

        val id = uid()
        // An older item gives the table a row that must still be there after the replies below.
        stored("$id-old")
        // Returns the campaign id of whichever row the unfiltered query picks.
        fun any() = (TBOpalBaseDatabaseObject.selectSingle(InboxItem::class.java, "Inbox", null, arrayOf()) as InboxItem).campaignID
        val first = any()
        // requestUserId is cleared, so each reply is parsed as the answer to a fetch made without
        // a user.
        fun reply(vararg items: String) = InboxManager.getInstance().apply { requestUserId = null }
            .parseResponse(JSONObject("""{"server_time":1,"messages":[${items.joinToString(",")}]}"""))
        fun item(campaignId: String?, owner: String?) = (if (campaignId == null) "{" else """{"campaign_id":"$campaignId",""") +
            (if (owner == null) "" else """"owner":{"type":"$owner","id":"x"},""") + """"title":"t","category":0}"""
        reply(item("$id-group", "group"), item("$id-a", "device"))
        // A reply with a group-owned item and a device item must leave the earlier row in place.
        assertEquals(first, any())
        // Only the device items with a campaign id may be stored. The user-owned item, the item
        // with no campaign id and the item with no owner must be skipped, and $id-b after them
        // must still be stored.
        reply(item("$id-user", "user"), item(null, "device"), item("$id-none", null), item("$id-b", "device"))
        assertTrue(listOf("$id-a", "$id-b").all { InboxItem.getInboxItem(it) != null })
        assertTrue(listOf("$id-group", "$id-user", "$id-none").none { InboxItem.getInboxItem(it) != null })
    }

    @Test
    fun unreadCountHoldsTitledUnreadUndeletedUnexpiredItemsOfThisDeviceAndUser() {
        awaitStarted()
        await { !InboxManager.fetchStarted }
        // Taken after fetches end, so only the items stored below can change the count.
        val before = InboxManager.getInstance().countUnreadItems()
        // Of the seven items stored here, only this plain one and the one expiring 100 seconds
        // ahead may be counted. The others are read, expired, untitled, owned by another user id
        // or deleted.
        stored(uid())
        stored(uid(), ""","expiresAt":${System.currentTimeMillis() / 1000 + 100}""")
        stored(uid(), ""","readAt":5""")
        stored(uid(), ""","expiresAt":5""")
        stored(uid(), title = false)
        stored(uid(), owner = "user", userId = 987654321L)
        stored(uid())!!.apply { deletedAt = 5 }.save()
        assertEquals(before + 2, InboxManager.getInstance().countUnreadItems())
    }

    @Test
    fun readAndDeleteRepliesSetEachItemsStatusAndDropConfirmedDeletes() {
        val entity = awaitStarted()
        val id = uid()
        // The backend knows campaigns a and c but not b.
        backend.addInboxCampaign("device", entity, "$id-a", "a", "text")
        backend.addInboxCampaign("device", entity, "$id-c", "c", "text")
        val a = stored("$id-a")!!
        val unknown = stored("$id-b")!!
        val kept = stored("$id-c", ""","category":1""")!!
        PushRequestManager.getInstance().readInboxItems(arrayListOf(a, unknown))
        // The read reply must mark a OK and the unknown b false.
        assertTrue(await { status(a)!!.isOK && status(unknown)!!.isFalse })
        PushRequestManager.getInstance().deleteInboxItems(arrayListOf(a, kept, unknown))
        // A confirmed delete must remove a's row. The category 1 item must stay stored with an OK
        // status, and the unknown one must stay false.
        assertTrue(await { InboxItem.getInboxItem(a.id!!) == null && status(kept)!!.isOK && status(unknown)!!.isFalse })
    }
}
