/*
 * Collects the wrapped flow through a CallbackFlowCollector built from the given transform.
 */
package app.usersession

import kotlinx.coroutines.flow.Flow

class FlowCollectLambda(private val flow: Flow<Any?>, private val transform: Function1<Any?, Any?>) {

    suspend   operator fun invoke() {
        flow.collect(CallbackFlowCollector(transform))
    }

}
