package co.syvitro.opal.sdk

import co.syvitro.opal.sdk.OpalTestSupport.awaitStarted
import co.syvitro.opal.sdk.OpalTestSupport.backend
import co.syvitro.opal.sdk.database.TBOpalManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun backendUp() {
            backend
        }
    }

    @Test
    fun startCreatesTheApplicationRowAndRegistersTheDevice() {
        val entityId = awaitStarted()
        val application = TBOpalManager.getInstance().currentApplicationOrThrow
        assertEquals("example-app-key", application.applicationKey)
        assertTrue(backend.received("android/save/json").any { it.status == 200 && it.body.contains(entityId) })
    }
}
