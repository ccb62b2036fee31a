package co.syvitro.opal.example

import android.os.Looper
import co.syvitro.opal.stub.OpalBackendStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the backend stand-in, boots the example app under Robolectric (its host), lets
 * the SDK start, and prints what the stand-in received and answered. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    companion object {
        private val backend = OpalBackendStub()

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend.start().addApplication(ExampleApplication.APPLICATION_KEY, ExampleApplication.APPLICATION_SECRET, null)
            // Set before any test method, so the app's onCreate, which runs before each test,
            // finds it.
            System.setProperty("opal.backend.url", backend.domain())
        }
    }

    @Test
    fun run() {
        // Five seconds of running the main looper, where Volley answers arrive, gives the SDK's
        // start time to finish.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("== The stand-in at ${backend.baseUrl()} received:")
        backend.received().forEach { println("${it.path} -> ${it.status}\n  body: ${it.body}\n  answer: ${it.response}") }
        backend.stop()
    }
}
