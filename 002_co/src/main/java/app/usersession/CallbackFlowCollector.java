/*
 * Adapts a one-argument callback into a coroutine FlowCollector, so each value a flow emits is
 * handed to that callback.
 */
package app.usersession;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.FlowCollector;

public final class CallbackFlowCollector implements FlowCollector {
    public final Function1 callback;

    public CallbackFlowCollector(Function1 callback) {
        this.callback = callback;
    }

    /**
     * Calls the callback directly and returns Unit without suspending.
     */
    public final Object emit(Object value, Continuation continuation) {
        callback.invoke(value);
        return Unit.INSTANCE;
    }
}
