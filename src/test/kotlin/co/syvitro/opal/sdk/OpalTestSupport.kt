package co.syvitro.opal.sdk

import android.os.Looper
import co.syvitro.opal.example.ExampleApplication
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.stub.OpalBackendStub
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: one backend stand-in for the whole run (the SDK builds its endpoint URLs once),
 * named to the example app through its setting before the app starts.
 */
object OpalTestSupport {

    val backend: OpalBackendStub by lazy {
        OpalBackendStub().start().also {
            it.addApplication(ExampleApplication.APPLICATION_KEY, ExampleApplication.APPLICATION_SECRET, null)
            System.setProperty("opal.backend.url", it.domain())
        }
    }

    /** Runs the main looper (Volley answers there) until the condition holds or the time is up. */
    fun await(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** Waits for the started SDK: its Application row and a device the backend has registered. */
    fun awaitStarted(): String {
        check(await {
            val entityId = runCatching { TBOpalManager.getInstance().currentApplicationOrThrow.deviceEntityId }.getOrNull()
            entityId != null && backend.deviceIds().contains(entityId)
        }) { "the SDK did not start: " + backend.received().map { "${it.path} ${it.status}" } }
        return TBOpalManager.getInstance().currentApplicationOrThrow.deviceEntityId!!
    }
}
