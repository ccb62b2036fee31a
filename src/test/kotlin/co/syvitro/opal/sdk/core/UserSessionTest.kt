/*
 * Exercises the SDK's user session handling against the test backend: default user delivery, login
 * and logout, preference registration, recovery of failed requests through background jobs,
 * byte-based input limits, database rollbacks and the aging of pending request statuses. Each test
 * first waits for the SDK to start via awaitStarted, and the entity id it returns is used to look
 * up what the backend has recorded for this installation. Names, tags, tokens and actions get
 * random suffixes, so values sent by other tests cannot match the checks. The tests that log a
 * user in end by going back to the default user, and the tests that make the backend fail turn
 * failing off again in a finally block.
 */
package co.syvitro.opal.sdk.core

import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.usersession.UserSessionHelper
import co.syvitro.opal.sdk.Opal
import co.syvitro.opal.sdk.OpalTest
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.analytics.OpalAnalytics
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.Preferences
import co.syvitro.opal.sdk.database.PushCampaign
import co.syvitro.opal.sdk.database.ServerStatus
import co.syvitro.opal.sdk.database.TBOpalBaseDatabaseObject
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.exception.TBOpalValidationException
import co.syvitro.opal.sdk.fcm.TBOpalFirebaseMessagingService
import co.syvitro.opal.sdk.job.TBOpalDailyStartJob
import co.syvitro.opal.sdk.job.TBOpalMaintenanceJob
import co.syvitro.opal.sdk.push.OpalPush
import co.syvitro.opal.sdk.user.DefaultUserCallback
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class UserSessionTest : OpalTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = TBOpalManager.getInstance()
    private fun unique() = UUID.randomUUID().toString().take(8)
    /**
     * Counts log entries whose message equals the text exactly. Tests compare against a count
     * taken earlier, because matching entries from earlier work may already be there.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg == text }
    /**
     * Counts every request the backend has received on any path containing this text.
     */
    private fun activations() = backend.received().count { it.path.contains("/user/activate") }

    /** Logs out and waits until the stand-in has the default user active again. */
    private fun backToDefault(entityId: String) {
        Opal.logoutUser()
        // Both sides must have finished the switch: the backend's active user must equal the last
        // 36 characters of the entity id, and the local active user must have an OK server status.
        assertTrue(await { backend.activeUser(entityId) == entityId.takeLast(36) && manager.activeUser?.serverStatus?.isOK == true })
    }

    @Test
    fun theDefaultUserCallbackGetsTheUserOnceAndAgainOnAChange() {
        // Only the last 36 characters of the started entity id are what the callback is expected
        // to report as the default user.
        val defaultUser = awaitStarted().takeLast(36)
        val got = CopyOnWriteArrayList<String>()
        val callback = object : DefaultUserCallback {
            override fun onDefaultUserUpdate(user: String) { got.add(user) }
        }
        Opal.getDefaultUser(callback)
        assertTrue(await { got.isNotEmpty() })
        // Registering the same callback a second time must not add another delivery. The wait on a
        // condition that never holds only gives a late delivery time to arrive before the list is
        // checked.
        Opal.getDefaultUser(callback)
        await(1) { false }
        assertEquals(listOf(defaultUser), got)
        try {
            Opal.userObservable.setDefaultUser("changed-${unique()}")
            // The size is checked right after the call with no wait, so the change must reach the
            // registered callback synchronously.
            assertEquals(2, got.size)
        } finally {
            // Restores the original default user even if the assertion fails, so later tests see
            // the value they started with.
            Opal.userObservable.setDefaultUser(defaultUser)
        }
    }

    @Test
    fun loginSwitchesUsersDismissingTheFirstOnesNotificationsAndLogoutGoesBackToTheDefault() {
        val entityId = awaitStarted()
        val alice = "alice-${unique()}"
        val bob = "bob-${unique()}"
        Opal.loginUser(alice)
        assertTrue(await { backend.activeUser(entityId) == alice && manager.activeUser?.userID == alice })
        // A push addressed to alice is shown while she is logged in.
        assertTrue(await { ConfigurationManager.getInstance().isFeatureEnabled(300) && manager.currentApplication.pushGateway != null })
        // Push messaging is enabled only when the stored user preference is not already true; the
        // next line then waits for the preference to be saved.
        if (manager.currentApplication.pushGateway?.userPreference != true) OpalPush.enablePushMessaging()
        assertTrue(await { manager.currentApplication.pushGateway?.userPreference == true })
        val id = "u" + unique()
        // The "+user" key addresses the push to alice. The "-" value is what shown() expects to
        // find as the notification_id extra of the content intent.
        val push = mapOf("-" to id, "+flags" to "[\"v3\"]", "+type" to "1", "+notification_title" to "T", "+notification_text" to "X", "+user" to alice)
        TBOpalFirebaseMessagingService.processNotification(RemoteMessage.Builder("id@fcm").setData(push).build())
        fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { shadowOf(it.contentIntent).savedIntent.getStringExtra("notification_id") == id }
        assertTrue(shown())
        Opal.loginUser(bob)
        assertTrue(await { backend.activeUser(entityId) == bob })
        // Logging bob in must remove the notification already shown for alice.
        assertFalse(shown())
        // An empty user name is refused and sends nothing.
        val sent = activations()
        Opal.loginUser("")
        assertTrue(await { logged("User is invalid") > 0 })
        // No activation request may have been sent for the empty name.
        assertEquals(sent, activations())
        backToDefault(entityId)
        // Going back to the default user sends an anonymous activation whose body holds the
        // default user's id.
        assertTrue(backend.received("user/activate-anonymous/json").last().body.contains(entityId.takeLast(36)))
    }

    @Test
    fun preferencesAreSentOnceAndABadSetIsRefused() {
        val entityId = awaitStarted()
        val tags = setOf("sports-${unique()}", "news-${unique()}")
        Opal.registerPreferences(tags)
        // Waits until the backend holds exactly the registered tags and the local preferences
        // record has an OK status.
        assertTrue(await { backend.preferences(entityId)?.toSet() == tags && manager.currentApplication.preferences?.serverStatus?.isOK == true })
        val sent = backend.received("android/preferences/save/json").size
        val notUpdated = logged("Preferences were not updated")
        // Registering an unchanged set must log "Preferences were not updated" once more instead
        // of sending a request.
        Opal.registerPreferences(tags)
        assertTrue(await { logged("Preferences were not updated") == notUpdated + 1 })
        // 61 one-byte characters break the byte limit, while a 60-character entry passes in
        // userAndPreferenceLimitsCountBytes.
        Opal.registerPreferences(setOf("x".repeat(61)))
        assertTrue(await { logged("preferenceSet size in bytes exceeds limit") > 0 })
        // 31 tags break the object count limit; a set of 30 passes in
        // userAndPreferenceLimitsCountBytes.
        Opal.registerPreferences((1..31).map { "t$it" }.toSet())
        assertTrue(await { logged("preferenceSet object count exceeds limit") > 0 })
        // None of the three calls after the first save may reach the backend, and the server must
        // keep the first set.
        assertEquals(sent, backend.received("android/preferences/save/json").size)
        assertEquals(tags, backend.preferences(entityId)?.toSet())
    }

    @Test
    fun whatFailedStaysMarkedAndTheMaintenanceJobSendsIt() {
        val entityId = awaitStarted()
        val carol = "carol-${unique()}"
        val tags = setOf("failed-${unique()}")
        val token = "token-${unique()}"
        val action = "failed_${unique()}"
        // While the backend fails, each of the four requests below must end with a false server
        // status locally, and the event report must have been answered with status 500.
        backend.setFailing(true)
        try {
            Opal.loginUser(carol)
            Opal.registerPreferences(tags)
            OpalAnalytics.logEvent("core", action, null)
            Robolectric.buildService(TBOpalFirebaseMessagingService::class.java).create().get().onNewToken(token)
            assertTrue(await {
                manager.activeUser?.let { it.userID == carol && it.serverStatus!!.isFalse } == true &&
                    manager.currentApplication.preferences?.serverStatus?.isFalse == true &&
                    manager.currentApplication.messagingToken?.let { it.token == token && it.serverStatus!!.isFalse } == true &&
                    backend.received("events/report/json").any { it.status == 500 && it.body.contains(action) }
            })
        } finally {
            // Failing is turned off in finally, so a failed assertion cannot leave the backend
            // failing for the next test.
            backend.setFailing(false)
        }
        // A single run of the maintenance job must resend the user, preferences, token and event
        // that failed.
        TestListenableWorkerBuilder.from(app, TBOpalMaintenanceJob::class.java).build().doWork()
        assertTrue(await {
            backend.activeUser(entityId) == carol && backend.preferences(entityId)?.toSet() == tags &&
                backend.pushToken(entityId) == token && backend.eventsFor(entityId).any { it["action"] == action }
        })
        backToDefault(entityId)
    }

    @Test
    fun theDailyStartJobForcesADeviceUpdate() {
        val entityId = awaitStarted()
        // The start of this test has run and its device update, if any, has been answered.
        settle()
        // Once the device record is no longer pending, no earlier device save can be counted after
        // the job runs.
        assertTrue(await { manager.currentApplication.device?.serverStatus?.isPending == false })
        // Only successful saves whose body mentions this entity id are counted, so the job must
        // add at least one more.
        val saves = backend.received("android/save/json").count { it.body.contains(entityId) && it.status == 200 }
        TestListenableWorkerBuilder.from(app, TBOpalDailyStartJob::class.java).build().doWork()
        assertTrue(await { backend.received("android/save/json").count { it.body.contains(entityId) && it.status == 200 } > saves })
    }

    @Test
    fun userAndPreferenceLimitsCountBytes() {
        awaitStarted()
        // "é" takes two bytes in UTF-8, so 250 of them (500 bytes) pass as a user while 251 (502
        // bytes) throw with the byte limit message.
        UserSessionHelper.validateUser("é".repeat(250))
        assertEquals("User size in bytes exceeds limit", assertThrows(TBOpalValidationException::class.java) { UserSessionHelper.validateUser("é".repeat(251)) }.message)
        // This set has thirty items, t2 to t30 plus one entry of 60 one-byte characters, so the
        // count and the item size both sit at the highest values this file shows passing.
        Preferences.validatePreferenceSet((1..30).map { "t$it" }.toSet() + "x".repeat(60) - "t1")
        // 31 "é" characters are 62 bytes, more than the 60 one-byte characters accepted above, so
        // this set throws.
        assertThrows(TBOpalValidationException::class.java) { Preferences.validatePreferenceSet(setOf("é".repeat(31))) }
    }

    @Test
    fun aRolledBackSaveOrBatchKeepsNoIdSoALaterSaveInsertsTheRow() {
        awaitStarted()
        fun campaign() = PushCampaign().apply { campaignID = unique() }
        fun row(c: PushCampaign) = TBOpalBaseDatabaseObject.selectSingle(PushCampaign::class.java, "PushCampaign", "campaignID = ?", arrayOf(c.campaignID))
        val single = campaign()
        // A save whose action throws returns null and must leave the object without an id.
        assertNull(single.save(action = { throw IllegalStateException("rolled back") }))
        assertNull(single.id)
        // The later save inserts a row and returns the id the database holds for that campaign.
        assertEquals(single.save(), row(single)!!.id)
        val first = campaign()
        // The second object reuses the first campaign's id and carries a column the table lacks,
        // and the test expects the batch save to fail.
        val failing = PushCampaign().apply { setId(single.id!!); contentValues.put("noSuchColumn", 1) }
        assertNull(TBOpalBaseDatabaseObject.saveAll(arrayListOf(first, failing)))
        // The failed batch must leave the first object without an id, so its next save inserts a
        // row.
        assertNull(first.id)
        first.save()
        assertNotNull(row(first))
    }

    @Test
    fun aRequestPendingTooLongFallsBackToNotSent() {
        awaitStarted()
        // Seconds, matching the lastUpdated values below.
        val now = System.currentTimeMillis() / 1000
        // A pending status last updated 31 seconds ago must turn false after maintenance. A fresh
        // pending one must stay pending, and an equally old true one must stay OK.
        val stale = ServerStatus(7, ServerStatus.SERVER_STATUS_PENDING).apply { lastUpdated = now - 31; save() }
        val fresh = ServerStatus(7, ServerStatus.SERVER_STATUS_PENDING)
        val done = ServerStatus(7, ServerStatus.SERVER_STATUS_TRUE).apply { lastUpdated = now - 31; save() }
        ServerStatus.performMaintenance()
        assertTrue(ServerStatus.getServerStatusWithId(stale.id!!).isFalse)
        assertTrue(ServerStatus.getServerStatusWithId(fresh.id!!).isPending)
        assertTrue(ServerStatus.getServerStatusWithId(done.id!!).isOK)
    }
}
