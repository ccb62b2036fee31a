/*
 * Process-wide single-thread executor that runs SDK tasks one at a time in submission order. init
 * must run before any submit: while the executor is null, the safe call silently drops Runnables
 * and the Callable variant returns null. After shutdownNow, every submit logs a not-initialized
 * error and drops its task until init builds a fresh executor.
 */
package co.syvitro.opal.sdk.util

import androidx.annotation.Keep
import co.syvitro.opal.sdk.exception.TBOpalNotInitializedException
import co.syvitro.opal.sdk.util.helper.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class TBOpalExecutor
{
	@Keep
	companion object {

		private var count: Int = 1

		private var executor: ExecutorService? = null

		@JvmStatic
		@Keep
		fun init()
		{
			// Recreates the executor only when it is absent or shut down, so repeated init calls
			// keep the running executor and its queue.
			if (executor == null || executor!!.isTerminated || executor!!.isShutdown)
				executor = Executors.newSingleThreadExecutor()
		}

		@JvmStatic
		@Keep
		@Throws(Exception::class)
		fun <T> submit(task: Callable<T>): Future<T>? {
			if (executor != null && executor!!.isShutdown) {
				Logger.external().e(TBOpalNotInitializedException.NOT_INITIALIZED)
				return null
			} else
				return executor?.submit(task)
		}

		@JvmStatic
		@Keep
		@Throws(Exception::class)
		fun submit(r: Runnable)
		{
			if (executor != null && executor!!.isShutdown) {
				Logger.external().e(TBOpalNotInitializedException.NOT_INITIALIZED)
				return
			}
			else
				executor?.execute(r)
		}

		@JvmStatic
		@Keep
		@Throws(Exception::class)
		fun submit(r: TBOpalRunnable)
		{
			if (executor != null && executor!!.isShutdown)
			{
				Logger.external().e(r.tag, r.name)
				Logger.external().e(TBOpalNotInitializedException.NOT_INITIALIZED)
				return
			}
			else
			{
				executor?.execute(r)
			}
		}

		@JvmStatic
		@Keep
		@Throws(Exception::class)
		fun submit(function: () -> Unit)
		{
			// Wraps the lambda so it goes through the Runnable overload and its shutdown check.
			submit(Runnable { function() })
		}

		@JvmStatic
		@Keep
		fun shutdownNow()
		{
			if (executor != null && !executor!!.isShutdown)
			{
				executor?.shutdownNow()
			}
		}
	}
}
