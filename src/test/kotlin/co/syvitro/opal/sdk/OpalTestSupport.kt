package co.syvitro.opal.sdk

import android.os.Looper
import co.syvitro.opal.example.ExampleApplication
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.io.RequestManager
import co.syvitro.opal.sdk.util.TBOpalExecutor
import co.syvitro.opal.stub.OpalBackendStub
import com.android.volley.RequestQueue
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable

/**
 * Shared by the tests: one backend stand-in for the whole run (the SDK builds its endpoint URLs once),
 * named to the example app through its setting before the app starts.
 */
object OpalTestSupport {

    /**
     * Lazy, so the stub starts once per JVM and the property is set before any app reads it.
     */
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
        // A last check after the deadline, so a condition met during the final sleep still counts.
        return condition()
    }

    /** Waits for the started SDK: its Application row and a device the backend has registered. */
    fun awaitStarted(): String {
        check(await {
            // runCatching, since currentApplicationOrThrow throws until the SDK has stored its
            // Application.
            val entityId = runCatching { TBOpalManager.getInstance().currentApplicationOrThrow.deviceEntityId }.getOrNull()
            entityId != null && backend.deviceIds().contains(entityId)
        }) { "the SDK did not start: " + backend.received().map { "${it.path} ${it.status}" } }
        return TBOpalManager.getInstance().currentApplicationOrThrow.deviceEntityId!!
    }

    /**
     * Run after each test: lets the SDK's queued work and requests finish while this test's main looper
     * still runs. Robolectric drops what is left on it, and a request whose answer is dropped never
     * finishes: what it would have marked stays pending. Work may start more work, so this waits for
     * half a second in which nothing was queued or in flight.
     */
    fun settle() {
        // Volley keeps this set private; a request stays in it from add until it finishes.
        val current = RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }
        val queues = RequestManager.getInstance().let { listOf(it.singleRequestQueue, it.multipleRequestQueue) }
        var quietSince = System.currentTimeMillis()
        await(15) {
            // A no-op queued on the SDK executor; it completes once the executor gets to it.
            val drained = TBOpalExecutor.submit(Callable { true })
            val asked = System.currentTimeMillis()
            // Idle only when the no-op finished within 100 ms and both queues are empty; any other
            // round restarts the half-second quiet window.
            val idle = await(5) { drained?.isDone ?: true } && System.currentTimeMillis() - asked < 100 &&
                queues.all { queue -> (current.get(queue) as Set<*>).let { synchronized(it) { it.isEmpty() } } }
            if (!idle) quietSince = System.currentTimeMillis()
            System.currentTimeMillis() - quietSince > 500
        }
    }
}

/** Base of the test classes: the stand-in is up before the first app starts, and every test settles before it ends. */
@RunWith(RobolectricTestRunner::class)
abstract class OpalTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun backendUp() {
            backend
        }
    }

    @After
    fun settle() = OpalTestSupport.settle()
}
