/*
 * Runs TBOpalManager.forceStart from a periodic WorkManager worker. scheduleJob first asks
 * isNotScheduled whether the last work seen under TAG has finished. It enqueues unique periodic
 * work only in that case, so repeated calls leave a live schedule alone.
 */
package co.syvitro.opal.sdk.job

import android.content.Context
import androidx.annotation.Keep
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import co.syvitro.opal.sdk.database.TBOpalManager
import co.syvitro.opal.sdk.util.Statics
import co.syvitro.opal.sdk.util.helper.Logger
import java.util.concurrent.TimeUnit

@Keep
class TBOpalDailyStartJob(appContext: Context, workerParams: WorkerParameters) : TBOpalJob(appContext, workerParams) {

    override fun doWork(): Result {
        TBOpalManager.getInstance().forceStart()

        // Success is returned without checking forceStart, so the next run follows the normal
        // period rather than backoff.
        return Result.success()
    }

    companion object {
        @Keep
        @JvmStatic
        val TAG = PREFIX + "daily_start_job"
        @Keep
        @JvmStatic
        val OLD_TAG = OLD_PREFIX + "daily_start_job"

        @Keep
        @JvmStatic
        fun scheduleJob(context: Context) {
            // This guard means REPLACE only takes effect when earlier work is finished or absent,
            // so the period is not reset on every call.
            if (!isNotScheduled(context, TAG)) return
            Logger.internal().d(TAG, "scheduleJob()")
            // The interval and flex window are in milliseconds. WorkManager runs the work
            // somewhere in the last flex window of each interval.
            val workRequest =
                PeriodicWorkRequestBuilder<TBOpalDailyStartJob>(
                    Statics.DAILY_START_JOB_INTERVAL, TimeUnit.MILLISECONDS,
                    Statics.DAILY_START_JOB_FLEX_INTERVAL, TimeUnit.MILLISECONDS
                )
                    .addTag(TAG)
                    .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )

        }
    }
}
