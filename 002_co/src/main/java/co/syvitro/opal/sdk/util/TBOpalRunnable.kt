/*
 * Runnable that carries a tag and a name beside its lambda; TBOpalExecutor logs both when
 * rejecting it.
 */
package co.syvitro.opal.sdk.util

import androidx.annotation.Keep

/**
 * SDK Debugging runnable wrapper
 */
@Keep
class TBOpalRunnable(
	val tag: String,
	val name: String,
	val function: () -> Unit
) : Runnable
{
	override fun run() {
		function.invoke()
	}

	@Keep
	companion object
	{
		private var count: Int = 1
	}
}
