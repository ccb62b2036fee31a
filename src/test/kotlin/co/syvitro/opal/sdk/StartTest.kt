/*
 * Checks the SDK's start path under Robolectric against the backend stub shared by every test
 * class: the example app's own start, a start with a bad key, request signing, the content
 * provider starting from options packaged in assets, and the receiver rescheduling jobs after boot
 * or update. Each test first waits for the app's start through awaitStarted, and the base class
 * settles queued work after it. The provider test changes process-wide SDK state, so it restarts
 * the example app before it ends, letting the tests after it find the example device again.
 */
package co.syvitro.opal.sdk

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.work.Configuration
import androidx.work.WorkManager
import app.usersession.DesCipher
import co.syvitro.opal.example.ExampleApplication
import co.syvitro.opal.sdk.OpalTestSupport.await
import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.configuration.ConfigurationManager
import co.syvitro.opal.sdk.database.Device
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.database.User
import co.syvitro.opal.sdk.exception.TBOpalConfigurationException
import co.syvitro.opal.sdk.io.EndPoints
import co.syvitro.opal.sdk.io.TBOpalJsonObjectRequest
import co.syvitro.opal.sdk.job.TBCheckPermissionStatusJob
import co.syvitro.opal.sdk.job.TBOpalAdvertisingIdJob
import co.syvitro.opal.sdk.job.TBOpalDailyStartJob
import co.syvitro.opal.sdk.job.TBOpalFCMRegistrationJob
import co.syvitro.opal.sdk.job.TBOpalMaintenanceJob
import co.syvitro.opal.sdk.job.TBRegisterForPushInOpalJob
import co.syvitro.opal.sdk.kit.TBOpalKit
import co.syvitro.opal.stub.OpalBackendStub
import com.android.volley.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StartTest : OpalTest() {

    companion object {
        /**
         * The six WorkManager tags the started SDK schedules work under.
         */
        private val JOB_TAGS = listOf(TBOpalDailyStartJob.TAG, TBOpalMaintenanceJob.TAG, TBOpalAdvertisingIdJob.TAG,
            TBOpalFCMRegistrationJob.TAG, TBCheckPermissionStatusJob.TAG, TBRegisterForPushInOpalJob.TAG)
    }

    /**
     * Read on each access, since Robolectric gives each test a fresh Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Blocks on the returned future; true while any work under the tag is not yet in a finished
     * state (succeeded, failed or cancelled).
     */
    private fun scheduled(tag: String) = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().any { !it.state.isFinished }

    @Test
    fun startRegistersTheDeviceStoresFeaturesCreatesTheDefaultUserAndSchedulesTheJobs() {
        // awaitStarted returns the device entity id only once the stub has registered that device.
        val entityId = awaitStarted()
        val application = TBOpalManager.getInstance().currentApplicationOrThrow
        assertEquals("example-app-key", application.applicationKey)
        // The device save call must have been answered with 200 and must carry the entity id in
        // its body.
        assertTrue(backend.received("android/save/json").any { it.status == 200 && it.body.contains(entityId) })
        // Polled, because the device's server status and the stored feature configuration arrive
        // with separate answers.
        assertTrue(await { application.device?.serverStatus?.isOK == true && ConfigurationManager.getInstance().isFeatureEnabled(300) })
        // The default user's id must equal the last 36 characters of the device entity id.
        assertTrue(User.getUsersForApplication(application)!!.any { it.isDefault && it.userID == entityId.takeLast(36) })
        // The message lists the tags, so a failure names the set that was expected.
        assertTrue(JOB_TAGS.toString(), await { JOB_TAGS.all { scheduled(it) } })
    }

    @Test
    fun aBadConfigurationIsLoggedAndSendsNothing() {
        awaitStarted()
        // A request under an empty key would be refused (401); the app's own start may still send.
        val refused = { backend.received().count { it.status == 401 } }
        // A count taken before the bad start, so the assertion compares only what that start adds.
        val before = refused()
        Opal.with(app).applicationKey("").applicationSecret(ExampleApplication.APPLICATION_SECRET)
            .environment(DesCipher.encrypt(backend.domain())!!).start()
        // The refusal is found by the log tag alone; start returns normally.
        assertTrue(ShadowLog.getLogs().any { it.tag.contains("Failed to initialize OPAL SDK") })
        // Runs the looper for a second, long enough for a request from the bad start to reach the
        // stub and be counted.
        await(1) { false }
        assertEquals(before, refused())
        // The stored options still hold the example key, so a refused start leaves the running
        // configuration as it was.
        assertEquals("example-app-key", TBOpalManager.getInstance().coreOptions!!.applicationKey)
        // Kits of another version stop the start.
        val odd = object : TBOpalKit() {
            // The other members do nothing, so only the version differs from the registered kits.
            override val name = "OPAL_TEST_ODD"; override val feature = -1; override val version = "3.9.0"
            override fun initialize() {}; override fun clearOldJobs() {}; override fun scheduleJobs() {}; override fun performMaintenance() {}
        }
        TBOpalKit.registerKits(odd)
        // Unregistering in finally keeps this kit out of the shared registry even when the
        // assertion fails.
        try {
            assertThrows(TBOpalConfigurationException::class.java) { TBOpalKit.validateKitVersions() }
        } finally {
            odd.unregisterKit()
        }
        // With the odd kit gone the registered kits agree again, and validation returns without
        // throwing.
        TBOpalKit.validateKitVersions()
    }

    @Test
    fun aRequestWithoutABodyIsSignedOverItsUrlAlone() {
        awaitStarted()
        // A null body: the Authorization header must equal the stub's value for the URL with an
        // empty body.
        val request = TBOpalJsonObjectRequest(EndPoints.INIT_URL, null, Response.Listener<JSONObject> {}, Response.ErrorListener {})
        assertEquals(OpalBackendStub.authorization(ExampleApplication.APPLICATION_KEY, ExampleApplication.APPLICATION_SECRET, EndPoints.INIT_URL, ""),
            request.headers["Authorization"])
    }

    /** The app's own context, but its assets come from a package holding only assets/opal_sdk.properties. */
    private class PackagedOptionsContext(base: Context, apk: File) : ContextWrapper(base), Configuration.Provider {
        /**
         * A fresh AssetManager is pointed at the temporary zip by reflection, so these Resources
         * see only the packaged properties file.
         */
        private val res = Resources(
            AssetManager::class.java.getConstructor().newInstance().also {
                AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(it, apk.path)
            }, base.resources.displayMetrics, base.resources.configuration)
        override fun getResources(): Resources = res
        override fun getAssets(): AssetManager = res.assets
        /**
         * Returning itself keeps the provider's applicationContext call on this wrapper, so
         * TBOpalManager reads the packaged assets.
         */
        override fun getApplicationContext(): Context = this
        /**
         * WorkManager finds its configuration through the context it is given, so the wrapper
         * hands on the example app's one.
         */
        override val workManagerConfiguration: Configuration get() = (baseContext as Configuration.Provider).workManagerConfiguration
    }

    @Test
    fun theProviderStartsTheSdkFromThePackagedOptions() {
        awaitStarted()
        // Device.entityId is shared static state; it is restored in finally after the provider's
        // start replaces it.
        val entityIdBefore = Device.entityId
        // Registers a second key pair, so the stub accepts requests signed by the provider's
        // start.
        backend.addApplication("provider-app-key", "provider-app-secret", null)
        val apk = File.createTempFile("opal-assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/opal_sdk.properties"))
            // Each value is encrypted with DesCipher, as ExampleApplication does for its
            // environment.
            zip.write(("OP_application_key=${DesCipher.encrypt("provider-app-key")}\nOP_application_secret=${DesCipher.encrypt("provider-app-secret")}\n" +
                "OP_environment=${DesCipher.encrypt(backend.domain())}\nOP_in_production=false\nOP_scheme=OPprovider\n").toByteArray())
        }
        try {
            // attachInfo runs onCreate, which starts the SDK from the wrapper's packaged options.
            TBOpalProvider().attachInfo(PackagedOptionsContext(app, apk), ProviderInfo().apply { authority = "co.syvitro.opal.example.co.syvitro.opal.sdk" })
            val manager = TBOpalManager.getInstance()
            // runCatching, because currentApplication can throw until the new Application row
            // exists.
            assertTrue(await { runCatching { manager.currentApplication.let { it.applicationKey == "provider-app-key" && it.device?.serverStatus?.isOK == true } }.getOrDefault(false) })
            val entityId = manager.currentApplication.device!!.entityID
            // The new device's entity id begins with its application key and "::".
            assertTrue(entityId.startsWith("provider-app-key::"))
            // The device save must have come under the provider's key and carry the new entity id.
            assertTrue(backend.received("android/save/json").any { it.appKey == "provider-app-key" && it.body.contains(entityId) })
        } finally {
            // Back to the example app's own start, so the tests after this one see its device.
            app.onCreate()
            // Waits for the example key to be current again, so later tests do not race this
            // restart.
            assertTrue(await { runCatching { TBOpalManager.getInstance().currentApplication.applicationKey == ExampleApplication.APPLICATION_KEY }.getOrDefault(false) })
            Device.entityId = entityIdBefore
        }
    }

    @Test
    fun theReceiverBringsTheSdkBackAfterBootAndUpdate() {
        awaitStarted()
        // Drains what the start still queues, so the jobs it schedules late cannot undo the
        // cancellation below.
        settle()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The second round starts from the jobs the first broadcast scheduled.
            assertTrue(await { JOB_TAGS.all { scheduled(it) } })
            // result.get() blocks until each cancellation is applied, so the check after it sees
            // no pending work.
            JOB_TAGS.forEach { WorkManager.getInstance(app).cancelAllWorkByTag(it).result.get() }
            assertTrue(JOB_TAGS.filter { scheduled(it) }.toString(), JOB_TAGS.none { scheduled(it) })
            // The broadcast must reach TBOpalReceiver, whose init schedules every job again.
            app.sendBroadcast(Intent(action))
            assertTrue(action, await { JOB_TAGS.all { scheduled(it) } })
        }
    }
}
