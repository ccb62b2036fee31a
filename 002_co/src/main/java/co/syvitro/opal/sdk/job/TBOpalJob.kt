/*
 * Abstract Worker base for the Opal jobs, with shared tag constants and WorkManager helpers in its
 * companion. Subclasses build TAG from PREFIX and OLD_TAG from OLD_PREFIX. isNotScheduled lets a
 * subclass enqueue periodic work only when nothing under its tag is still running.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import androidx.annotation.Keep
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.util.helper.Logger

@Keep
abstract class TBOpalJob(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        @Keep
        @JvmStatic
        val PREFIX = "OP_JOB_"
        @Keep
        @JvmStatic
        val OLD_PREFIX = "OPAL_JOB_"
        @Keep
        @JvmStatic
        val DAILY_START_INITIALIZER_TAG = OLD_PREFIX + "daily_start_initializer_job"
        @Keep
        @JvmStatic
        val MAINTENANCE_INITIALIZER_TAG = OLD_PREFIX + "maintenance_initializer_job"

        @Keep
        @JvmStatic
        fun cancelAllWorkByTag(context: Context, tag: String) {
            WorkManager.getInstance(context).cancelAllWorkByTag(tag)
        }

        @Keep
        @JvmStatic
        fun isNotScheduled(context: Context, tag: String): Boolean {
            // get() blocks the calling thread until WorkManager returns the matching work.
            return try {
                val workInfos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()
                // An empty result stays true. Each pass overwrites the flag, so only the last
                // WorkInfo decides; for example [ENQUEUED, SUCCEEDED] gives true.
                var isFinished = true
                for (workInfo in workInfos) {
                    Logger.internal().e("workInfo", workInfo.toString())
                    isFinished = workInfo.state.isFinished
                }
                isFinished

            } catch (e: Exception) {
                // If the query fails, the work is reported as not scheduled, so callers go ahead
                // and enqueue.
                Logger.internal().e("TBOpalJob", "isNotScheduled()", e)
                true
            }
        }
    }
}
