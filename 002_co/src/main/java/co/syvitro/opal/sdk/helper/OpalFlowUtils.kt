package co.syvitro.opal.sdk.helper

import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * This lets Java callers collect a Flow without writing their own coroutine code.
 */
object OpalFlowUtils {

    /**
     * Utility method to allow collection of updates from a flow using Java.
     * @param scope The scope of the coroutine
     * @param flow flow to be collected
     * @param onEach Lambda function to be executed when some event is emitted.
     */
    @Keep
    @JvmStatic
    fun <T> observeFlow(
        scope: CoroutineScope,
        flow: Flow<T>,
        onEach: (T) -> Unit
    ) {
        // The collection lasts as long as the scope. Cancelling the scope is the only way shown to
        // stop it, and the returned value gives no handle to the job.
        scope.launch {
            flow.collect {
                // onEach runs on the dispatcher of the scope, once for each emitted value, in
                // order.
                onEach(it)
            }
        }
    }
}
