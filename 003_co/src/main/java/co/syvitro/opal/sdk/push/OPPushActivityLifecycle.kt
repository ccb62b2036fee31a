package co.syvitro.opal.sdk.push

import androidx.annotation.Keep

internal class OPPushActivityLifecycle private constructor() {

    @Keep
    companion object {
        /**
         * Single instance created eagerly when the companion loads; the private constructor leaves
         * this as the only way to get one.
         */
        var instance: OPPushActivityLifecycle = OPPushActivityLifecycle()
    }
}
