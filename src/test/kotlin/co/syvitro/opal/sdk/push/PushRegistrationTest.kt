/*
 * Checks how the SDK registers a device for push with the backend: token updates, enable and
 * disable requests, the gateway's stored state, and the WorkManager jobs that send them again.
 * Tests count requests per endpoint path through count(), taking a baseline before acting so that
 * only the requests they cause are counted. They then wait with await until the count and the
 * backend state change. runWorker runs each worker's doWork on a separate thread. restore() runs
 * after every test, turns notifications back on and clears the backend's failing mode, so a test's
 * setup does not carry into the next one.
 */
package co.syvitro.opal.sdk.push

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import co.syvitro.opal.sdk.OpalTest
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.database.MessagingToken
import co.syvitro.opal.sdk.database.PushGateway
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.fcm.TBOpalFirebaseMessagingService
import co.syvitro.opal.sdk.job.TBCheckPermissionStatusJob
import co.syvitro.opal.sdk.job.TBOpalAdvertisingIdJob
import co.syvitro.opal.sdk.job.TBOpalFCMRegistrationJob
import co.syvitro.opal.sdk.job.TBRegisterForPushInOpalJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushRegistrationTest : OpalTest() {

    companion object {
        /**
         * Paths under the backend's endpoint prefix, in the form backend.received(path) matches.
         */
        const val TOKEN = "android/push/token/update/json"
        const val ENABLE = "android/push/enable/json"
        const val DISABLE = "android/push/disable/json"
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun notificationsOn(on: Boolean) =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(on)

    @After
    fun restore() {
        // @After runs even when a test fails, so the blocked notifications or failing backend that
        // a test sets up do not reach later tests.
        notificationsOn(true)
        backend.setFailing(false)
    }

    private fun count(path: String) = backend.received(path).size

    /** The push kit makes its gateway once the started SDK initialises its kits. */
    private fun gateway(): PushGateway {
        // Set inside the await lambda on the first poll that finds a gateway; the assertion
        // ensures it is set before it is returned.
        lateinit var gateway: PushGateway
        assertTrue("no push gateway", await {
            TBOpalManager.getInstance().currentApplicationOrThrow.pushGateway?.also { gateway = it } != null
        })
        return gateway
    }


    /** WorkManager runs doWork off the main thread; Firebase and Play Services refuse the main thread. */
    private fun runWorker(worker: ListenableWorker): ListenableWorker.Result {
        var result: ListenableWorker.Result? = null
        // Calls doWork directly on a plain thread, outside WorkManager. The cast assumes that each
        // job tested here is a Worker.
        val thread = Thread { result = (worker as Worker).doWork() }
        thread.start()
        // If doWork has not returned within 30 seconds, result is still null and the !! below
        // fails the test.
        thread.join(30_000)
        return result!!
    }

    private fun registered(): Boolean {
        var answer: Boolean? = null
        var onMain = false
        OpalPush.isRegisteredForPushMessaging(object : PushMessagingStatusCallback {
            override fun onStatusUpdate(isRegistered: Boolean) {
                // Records the thread on which the callback ran, so the test can check that the
                // answer arrived on the main looper.
                onMain = Looper.myLooper() == Looper.getMainLooper()
                answer = isRegistered
            }
        })
        assertTrue(await { answer != null })
        assertTrue("callback off the main thread", onMain)
        return answer!!
    }

    /** Enabled at the stand-in, stored as registered. */
    private fun enabled(entity: String) {
        OpalPush.enablePushMessaging()
        // Waits for both sides: the backend holding enabled for the entity, and the local gateway
        // reporting itself registered.
        assertTrue(await { backend.pushEnabled(entity) == true && gateway().isRegistered() })
    }

    @Test
    fun newTokenIsStoredAndSentOnceAndAnEmptyOneIsDropped() {
        val entity = awaitStarted()
        val service = Robolectric.buildService(TBOpalFirebaseMessagingService::class.java).create().get()
        // nanoTime makes the token differ from any token sent earlier in the process, so
        // backend.pushToken matching it proves this call reached the backend.
        val token = "token-" + System.nanoTime()
        val before = count(TOKEN)
        service.onNewToken(token)
        assertTrue(await { backend.pushToken(entity) == token && MessagingToken.getOrCreateMessagingToken().serverStatus!!.isOK })
        assertEquals(token, MessagingToken.getOrCreateMessagingToken().token)
        service.onNewToken(token)
        // Repeating the same token and sending an empty one must each send nothing: after settle()
        // the count is only one above the baseline, and the stored token is unchanged.
        service.onNewToken("")
        settle()
        assertEquals(before + 1, count(TOKEN))
        assertEquals(token, MessagingToken.getOrCreateMessagingToken().token)
    }

    @Test
    fun enableAndDisableSendTheGatewayAndTheStatusIsAnsweredOnTheMainThread() {
        val entity = awaitStarted()
        enabled(entity)
        assertTrue(registered())
        val disables = count(DISABLE)
        OpalPush.disablePushMessaging()
        assertTrue(await { count(DISABLE) == disables + 1 && backend.pushEnabled(entity) == false && gateway().serverStatus!!.isOK })
        // After disable, the local preference is false as well as the backend flag.
        assertFalse(gateway().userPreference)
        assertFalse(registered())
        val enables = count(ENABLE)
        OpalPush.enablePushMessaging()
        assertTrue(await { count(ENABLE) == enables + 1 && backend.pushEnabled(entity) == true && gateway().isRegistered() })
        assertTrue(registered())
    }

    @Test
    fun gatewayRulesRepeatsSendNothingBlockedNotificationsHoldTheEnableAndFailuresAreRetried() {
        val entity = awaitStarted()
        enabled(entity)
        // already enabled and confirmed: nothing to send
        val enables = count(ENABLE)
        OpalPush.enablePushMessaging()
        settle()
        assertEquals(enables, count(ENABLE))
        // disabled twice: one request
        val disables = count(DISABLE)
        OpalPush.disablePushMessaging()
        assertTrue(await { count(DISABLE) == disables + 1 && gateway().serverStatus!!.isOK })
        OpalPush.disablePushMessaging()
        settle()
        assertEquals(disables + 1, count(DISABLE))
        // with notifications blocked, enabling keeps the wish but sends nothing and is not registered
        notificationsOn(false)
        OpalPush.enablePushMessaging()
        settle()
        assertEquals(enables, count(ENABLE))
        assertTrue(gateway().userPreference)
        // userPreference stays true while deviceStatus is false, and together they leave the
        // gateway unregistered.
        assertFalse(gateway().deviceStatus)
        assertFalse(registered())
        // a failed enable leaves the gateway unconfirmed; the next enable sends it again
        notificationsOn(true)
        backend.setFailing(true)
        OpalPush.enablePushMessaging()
        // The backend records a request even while it is failing, so the failed enable counts as
        // enables + 1, and the retry that succeeds brings the count to enables + 2.
        assertTrue(await { count(ENABLE) == enables + 1 && gateway().serverStatus!!.isFalse })
        backend.setFailing(false)
        OpalPush.enablePushMessaging()
        assertTrue(await { count(ENABLE) == enables + 2 && gateway().isRegistered() })
    }

    @Test
    fun fcmRegistrationJobEndsCleanlyWhenFirebaseGivesNoTokenAndAForcedRunResendsTheStoredOne() {
        val entity = awaitStarted()
        gateway()
        val token = "stored-" + System.nanoTime()
        // Stores and sends a known token first, so the forced run below has a stored token to send
        // again.
        TBOpalFirebaseMessagingService.updateFcmToken(token)
        assertTrue(await { backend.pushToken(entity) == token && MessagingToken.getOrCreateMessagingToken().serverStatus!!.isOK })
        val before = count(TOKEN)
        val job = TestListenableWorkerBuilder.from(ctx, TBOpalFCMRegistrationJob::class.java)
        // A run without force must end in retry and send nothing.
        assertEquals(ListenableWorker.Result.retry(), runWorker(job.build()))
        settle()
        assertEquals(before, count(TOKEN))
        // With the "force" input set to true, the job succeeds and sends the stored token again:
        // one more token request, with the same token at the backend.
        val forced = job.setInputData(Data.Builder().putBoolean("force", true).build()).build()
        assertEquals(ListenableWorker.Result.success(), runWorker(forced))
        assertTrue(await { count(TOKEN) == before + 1 })
        assertEquals(token, backend.pushToken(entity))
    }

    @Test
    fun advertisingIdJobFindsNoPlayServicesAndRetries() {
        awaitStarted()
        val job = TestListenableWorkerBuilder.from(ctx, TBOpalAdvertisingIdJob::class.java).build()
        assertEquals(ListenableWorker.Result.retry(), runWorker(job))
    }

    @Test
    fun registerForPushJobSendsThePendingGateway() {
        val entity = awaitStarted()
        enabled(entity)
        // Marks the gateway as unconfirmed, which leaves a pending send for the job to pick up.
        gateway().setStatusFalse()
        val enables = count(ENABLE)
        val job = TestListenableWorkerBuilder.from(ctx, TBRegisterForPushInOpalJob::class.java).build()
        assertEquals(ListenableWorker.Result.success(), runWorker(job))
        assertTrue(await { count(ENABLE) == enables + 1 && gateway().isRegistered() })
    }

    @Test
    fun permissionJobIsScheduledAndResendsTheGatewayWhenNotificationsChange() {
        val entity = awaitStarted()
        enabled(entity)
        // After enabling, at least one permission-check job is scheduled under its tag.
        assertTrue(await { WorkManager.getInstance(ctx).getWorkInfosByTag(TBCheckPermissionStatusJob.TAG).get().isNotEmpty() })
        val job = TestListenableWorkerBuilder.from(ctx, TBCheckPermissionStatusJob::class.java)
        val disables = count(DISABLE)
        val enables = count(ENABLE)
        notificationsOn(false)
        // Blocking notifications and then running the job must send a disable and clear
        // deviceStatus.
        assertEquals(ListenableWorker.Result.success(), runWorker(job.build()))
        assertTrue(await { count(DISABLE) == disables + 1 && backend.pushEnabled(entity) == false })
        assertFalse(gateway().deviceStatus)
        // no change, no request
        assertEquals(ListenableWorker.Result.success(), runWorker(job.build()))
        settle()
        assertEquals(disables + 1, count(DISABLE))
        notificationsOn(true)
        // Turning notifications back on and running again must send an enable and leave the
        // gateway registered.
        assertEquals(ListenableWorker.Result.success(), runWorker(job.build()))
        assertTrue(await { count(ENABLE) == enables + 1 && backend.pushEnabled(entity) == true && gateway().isRegistered() })
    }

    @Test
    fun maintenanceRunsThroughWithoutPlayServicesAndSendsThePendingGateway() {
        val entity = awaitStarted()
        enabled(entity)
        gateway().setStatusFalse()
        val enables = count(ENABLE)
        // The push kit is looked up by name, and performMaintenance is expected to send the
        // pending gateway.
        TBOpalKit.getKitByName("OPAL_PUSH")!!.performMaintenance()
        // Play Services missing reads as resolvable (SERVICE_INVALID): checkPlayServices returns and the rest runs
        assertTrue(await { count(ENABLE) > enables && gateway().isRegistered() })
    }
}
